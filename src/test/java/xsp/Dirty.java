/*
 * Builds the Dirty test page in code: a root with the modified flag turned on and a Domino
 * document data source document1 on form Dirty. The root holds one form with a text field bound to
 * the Subject item. createRoot sets up the root and the data; addChildren adds the form and field
 * when called for the root and does nothing for any other component.
 */
package xsp;

import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.model.domino.DominoDocumentData;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /Dirty.xsp, as the page compiler writes it:
 * <pre>
 * &lt;xp:view enableModifiedFlag="true"&gt;
 *   &lt;xp:this.data&gt;&lt;xp:dominoDocument var="document1" formName="Dirty"/&gt;&lt;/xp:this.data&gt;
 *   &lt;xp:form id="form1"&gt;&lt;xp:inputText id="subject" value="#{document1.Subject}"/&gt;&lt;/xp:form&gt;
 * &lt;/xp:view&gt;
 * </pre>
 */
public class Dirty extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				root.setEnableModifiedFlag(true);
				DominoDocumentData data = new DominoDocumentData();
				data.setVar("document1");
				data.setFormName("Dirty");
				root.addData(data);
				return root;
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				// Only the root call builds anything. The form's field is added here directly, so
				// the later calls for the form and the field return with nothing to do.
				if(!(component instanceof UIViewRoot)) {
					return;
				}
				XspForm form = new XspForm();
				form.setId("form1");
				component.getChildren().add(form);
				XspInputText subject = new XspInputText();
				subject.setId("subject");
				subject.setValueBinding("value", context.getApplication().createValueBinding("#{document1.Subject}"));
				form.getChildren().add(subject);
			}
		};
	}
}
