package xsp;

import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;
import com.ibm.xsp.resource.ScriptResource;
import com.ibm.xsp.resource.StyleSheetResource;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /Resources.xsp, as the page compiler writes it: two style sheets and two scripts of
 * the database and a style sheet of the server's global theme.
 * <pre>
 * &lt;xp:view xmlns:xp="http://www.ibm.com/xsp/core"&gt;
 *   &lt;xp:this.resources&gt;
 *     &lt;xp:styleSheet href="/a.css"/&gt; &lt;xp:styleSheet href="/b.css"/&gt;
 *     &lt;xp:script src="/x.js" clientSide="true"/&gt; &lt;xp:script src="/y.js" clientSide="true"/&gt;
 *     &lt;xp:styleSheet href="/.ibmxspres/global/theme/webstandard/g.css"/&gt;
 *   &lt;/xp:this.resources&gt;
 * &lt;/xp:view&gt;
 * </pre>
 */
public class Resources extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				// The resources are added in page order: two style sheets, then two client-side
				// scripts, then the global theme sheet.
				root.addResource(new StyleSheetResource("/a.css"));
				root.addResource(new StyleSheetResource("/b.css"));
				root.addResource(new ScriptResource("/x.js", true));
				root.addResource(new ScriptResource("/y.js", true));
				// The path under /.ibmxspres/global names a sheet of the server's global theme,
				// not of the database.
				root.addResource(new StyleSheetResource("/.ibmxspres/global/theme/webstandard/g.css"));
				return root;
			}
			// The page declares only resources and no components, so there are no children to add.
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
			}
		};
	}
}
