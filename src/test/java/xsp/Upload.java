package xsp;

import com.ibm.xsp.actions.SaveDocumentAction;
import com.ibm.xsp.component.UIFileuploadEx;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspCommandButton;
import com.ibm.xsp.component.xp.XspEventHandler;
import com.ibm.xsp.component.xp.XspFileDownload;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspOutputText;
import com.ibm.xsp.model.domino.DominoDocumentData;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /Upload.xsp, as the page compiler writes it: a Memo document (new, or the one the
 * request names), a file upload and a file download over its Body item, a button that saves it.
 * <pre>
 * &lt;xp:view xmlns:xp="http://www.ibm.com/xsp/core"&gt;
 *   &lt;xp:this.data&gt;&lt;xp:dominoDocument var="document1" formName="Memo"/&gt;&lt;/xp:this.data&gt;
 *   &lt;xp:form id="form1"&gt;
 *     &lt;xp:fileUpload id="upload" value="#{document1.Body}"/&gt;
 *     &lt;xp:button id="save" value="Save"&gt;
 *       &lt;xp:eventHandler id="saveHandler" event="onclick" submit="true"&gt;
 *         &lt;xp:this.action&gt;&lt;xp:saveDocument var="document1"/&gt;&lt;/xp:this.action&gt;
 *       &lt;/xp:eventHandler&gt;
 *     &lt;/xp:button&gt;
 *     &lt;xp:text id="unid" value="#{javascript:document1.getDocument().getUniversalID()}"/&gt;
 *     &lt;xp:fileDownload id="download" value="#{document1.Body}"/&gt;
 *   &lt;/xp:form&gt;
 * &lt;/xp:view&gt;
 * </pre>
 */
public class Upload extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				root.setId("view");
				// The data source is attached to the root, so every expression on the page that
				// names document1 resolves to this Memo document.
				DominoDocumentData data = new DominoDocumentData();
				data.setVar("document1");
				data.setFormName("Memo");
				root.addData(data);
				return root;
			}
			// Sets the id and binds the named property to the expression. It returns the component
			// so it can be created and added in one call.
			private UIComponent bind(FacesContext context, UIComponent c, String id, String name, String expression) {
				c.setId(id);
				c.setValueBinding(name, context.getApplication().createValueBinding(expression));
				return c;
			}
			// The class of the component passed in decides its children. The form gets upload,
			// save, unid and download in that order, which is their order on the page. The button
			// gets the save handler.
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				if(component instanceof UIViewRoot) {
					XspForm form = new XspForm();
					form.setId("form1");
					component.getChildren().add(form);
				} else if(component instanceof XspForm) {
					// Upload and download both bind #{document1.Body}. If one expression changes
					// and the other does not, they read different items.
					component.getChildren().add(bind(context, new UIFileuploadEx(), "upload", "value", "#{document1.Body}"));
					XspCommandButton save = new XspCommandButton();
					save.setId("save");
					save.setValue("Save");
					component.getChildren().add(save);
					component.getChildren().add(bind(context, new XspOutputText(), "unid", "value", "#{javascript:document1.getDocument().getUniversalID()}"));
					component.getChildren().add(bind(context, new XspFileDownload(), "download", "value", "#{document1.Body}"));
				} else if(component instanceof XspCommandButton) {
					XspEventHandler handler = new XspEventHandler();
					handler.setId("saveHandler");
					handler.setEvent("onclick");
					// Submit is true, so the click sends the form to the server, where the save
					// action runs.
					handler.setSubmit(true);
					SaveDocumentAction action = new SaveDocumentAction();
					action.setComponent(handler);
					// Must match the var given to the data source in createRoot, or the action
					// names no document.
					action.setVar("document1");
					handler.setAction(action);
					component.getChildren().add(handler);
				}
			}
		};
	}
}
