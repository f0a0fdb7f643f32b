// Stand-in for the JSF 1.2 callback of UIComponent.invokeOnComponent, absent from JSF 1.1.
package javax.faces.component;

import javax.faces.context.FacesContext;

public interface ContextCallback {
	public void invokeContextCallback(FacesContext context, UIComponent target);
}
