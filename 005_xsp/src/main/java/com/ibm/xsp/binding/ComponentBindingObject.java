package com.ibm.xsp.binding;

import javax.faces.component.UIComponent;

/**
 * An object evaluated on behalf of a component (a binding, a converter), which it needs to know.
 */
public interface ComponentBindingObject {

	/**
	 * The bindings of this package save it with the view state by restore id.
	 */
	void setComponent(UIComponent component);

	UIComponent getComponent();
}
