/*
 * Builds the Lib test page in code: a root with two client-side script resources, /cl.js then
 * /w.js, and no components at all, since addChildren adds nothing for any component.
 */
package xsp;

import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;
import com.ibm.xsp.resource.ScriptResource;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /Lib.xsp, as the page compiler writes it:
 * <pre>
 * &lt;xp:view&gt;&lt;xp:this.resources&gt;&lt;xp:script src="/cl.js" clientSide="true"/&gt;&lt;xp:script src="/w.js" clientSide="true"/&gt;&lt;/xp:this.resources&gt;&lt;/xp:view&gt;
 * </pre>
 */
public class Lib extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				// true marks the script as client-side. The two resources are added in the order
				// the page lists them, so /cl.js comes before /w.js.
				root.addResource(new ScriptResource("/cl.js", true));
				root.addResource(new ScriptResource("/w.js", true));
				return root;
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
			}
		};
	}
}
