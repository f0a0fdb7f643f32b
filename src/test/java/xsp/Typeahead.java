/*
 * Builds one page's component tree for a test. createRoot makes the root with id "view".
 * addChildren adds children chosen by the type of the component it is handed: the root gets form
 * "form1", the form gets input "city", and the input gets type-ahead "ta" with three fixed city
 * names.
 */
package xsp;

import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.component.xp.XspTypeAhead;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /typeahead.xsp, as the page compiler writes it: a form with an input that suggests
 * city names.
 */
public class Typeahead extends AbstractCompiledPageDispatcher {

	/**
	 * The index is never read, so every call returns a page that builds the same tree.
	 */
	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				root.setId("view");
				return root;
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				// Any component not matched by these three branches gets no children here, and
				// that includes the type-ahead itself.
				if(component instanceof UIViewRoot) {
					XspForm form = new XspForm();
					form.setId("form1");
					component.getChildren().add(form);
				} else if(component instanceof XspForm) {
					XspInputText city = new XspInputText();
					city.setId("city");
					component.getChildren().add(city);
				} else if(component instanceof XspInputText) {
					XspTypeAhead ta = new XspTypeAhead();
					ta.setId("ta");
					ta.setValueList(new String[] { "Paris", "Prague", "Rome" });
					component.getChildren().add(ta);
				}
			}
		};
	}
}
