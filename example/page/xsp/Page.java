package xsp;

import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.component.html.HtmlOutputText;
import javax.faces.context.FacesContext;

/**
 * The compiled form of the page Page.xsp of the example database (its classes are held in the page's
 * design note, example/data/app.nsf/notes/304.properties):
 * <pre>
 * &lt;xp:view xmlns:xp="http://www.ibm.com/xsp/core"&gt;
 *   &lt;xp:text id="text1" value="Hello from an XPage"/&gt;
 *   &lt;xp:text id="text2" value="#{javascript:'Database: ' + database.getTitle() + ', 6 * 7 = ' + 6*7}"/&gt;
 * &lt;/xp:view&gt;
 * </pre>
 */
public class Page extends AbstractCompiledPageDispatcher {

	/**
	 * The index is ignored: this page has a single compiled form, returned for every index.
	 */
	protected AbstractCompiledPage createPage(int index) {
		return new PageImpl();
	}

	public static class PageImpl extends AbstractCompiledPage {

		protected UIViewRoot createRoot(FacesContext context) {
			return new UIViewRootEx2();
		}

		protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
			// Only the view root gets children; a call for any other component adds nothing.
			if(component instanceof UIViewRoot) {
				HtmlOutputText text1 = new HtmlOutputText();
				text1.setId("text1");
				text1.setValue("Hello from an XPage");
				component.getChildren().add(text1);
				HtmlOutputText text2 = new HtmlOutputText();
				text2.setId("text2");
				// text2 gets a value binding rather than a fixed value, so the expression is
				// evaluated each time the value is read, not here.
				text2.setValueBinding("value", context.getApplication().createValueBinding(
						"#{javascript:'Database: ' + database.getTitle() + ', 6 * 7 = ' + 6*7}"));
				component.getChildren().add(text2);
			}
		}
	}
}
