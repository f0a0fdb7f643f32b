/*
 * Builds the Kit test page in code: a root with id view and, added in the call for the root, one
 * text bound to #{view.renderKitId}. The text shows the render kit ID of the page's view.
 */
package xsp;

import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspOutputText;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /Kit.xsp, as the page compiler writes it: a text showing the render kit of the view,
 * &lt;xp:text id="kit" value="#{view.renderKitId}"/&gt;.
 */
public class Kit extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				// The root id is set to view, the same name the binding below starts with.
				root.setId("view");
				return root;
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				// Only the root gets a child; any other component receives none.
				if(component instanceof UIViewRoot) {
					XspOutputText kit = new XspOutputText();
					kit.setId("kit");
					kit.setValueBinding("value", context.getApplication().createValueBinding("#{view.renderKitId}"));
					component.getChildren().add(kit);
				}
			}
		};
	}
}
