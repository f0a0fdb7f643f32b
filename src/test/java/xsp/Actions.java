/*
 * Builds the component tree of a test page: a form with a text input bound to a document data
 * source, a view panel with a checkbox column, and four buttons. Each button has an onclick event
 * handler that runs one simple action. createRoot makes the root and attaches the document source.
 * addChildren is given a component and adds the children that belong under it, choosing them by
 * the component's type.
 */
package xsp;

import com.ibm.xsp.actions.DeleteSelectedDocumentsAction;
import com.ibm.xsp.actions.DirtySaveAction;
import com.ibm.xsp.actions.SaveDocumentAction;
import com.ibm.xsp.actions.SendMailAction;
import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspCommandButton;
import com.ibm.xsp.component.xp.XspEventHandler;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.component.xp.XspViewColumn;
import com.ibm.xsp.component.xp.XspViewPanel;
import com.ibm.xsp.model.domino.DominoDocumentData;
import com.ibm.xsp.model.domino.DominoViewData;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /Actions.xsp, as the page compiler writes it: buttons running simple actions on a new
 * document and on the documents of a view panel.
 * <pre>
 * &lt;xp:view&gt;
 *   &lt;xp:this.data&gt;&lt;xp:dominoDocument var="document1" formName="Note"/&gt;&lt;/xp:this.data&gt;
 *   &lt;xp:form id="form1"&gt;
 *     &lt;xp:inputText id="subject" value="#{document1.Subject}"/&gt;
 *     &lt;xp:viewPanel id="vp"&gt;
 *       &lt;xp:this.data&gt;&lt;xp:dominoView viewName="notes"/&gt;&lt;/xp:this.data&gt;
 *       &lt;xp:viewColumn id="colSubject" columnName="Subject" showCheckbox="true"/&gt;
 *     &lt;/xp:viewPanel&gt;
 *     &lt;xp:button id="save"&gt;&lt;xp:eventHandler id="saveEh" event="onclick" submit="true"&gt;
 *       &lt;xp:this.action&gt;&lt;xp:saveDocument var="document1"/&gt;&lt;/xp:this.action&gt;&lt;/xp:eventHandler&gt;&lt;/xp:button&gt;
 *     &lt;xp:button id="dirty"&gt;... &lt;xp:dirtySave/&gt; ...&lt;/xp:button&gt;
 *     &lt;xp:button id="delete"&gt;... &lt;xp:deleteSelectedDocuments view="vp" message="Delete them?" event="onclick"/&gt; ...&lt;/xp:button&gt;
 *     &lt;xp:button id="mail"&gt;... &lt;xp:sendMail to="joe@example.com" subject="Hello" bodyPlain="café = coffee"
 *       bodyHtml="&lt;p&gt;rich &lt;b&gt;text&lt;/b&gt;&lt;/p&gt;"/&gt; ...&lt;/xp:button&gt;
 *   &lt;/xp:form&gt;
 * &lt;/xp:view&gt;
 * </pre>
 */
public class Actions extends AbstractCompiledPageDispatcher {

	/**
	 * The index is not used, so every index gets the same page.
	 */
	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				DominoDocumentData data = new DominoDocumentData();
				data.setVar("document1");
				data.setFormName("Note");
				// The document source is attached to the root, so #{document1.Subject} and the
				// save action's var can resolve under it.
				root.addData(data);
				return root;
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				// Each branch fills one kind of container. Components of any other type, such as
				// the input, column or handler, get no children here.
				if(component instanceof UIViewRoot) {
					XspForm form = new XspForm();
					form.setId("form1");
					component.getChildren().add(form);
				} else if(component instanceof XspForm) {
					XspInputText subject = new XspInputText();
					subject.setId("subject");
					subject.setValueBinding("value", context.getApplication().createValueBinding("#{document1.Subject}"));
					component.getChildren().add(subject);
					XspViewPanel vp = new XspViewPanel();
					vp.setId("vp");
					DominoViewData view = new DominoViewData();
					view.setViewName("notes");
					vp.setData(view);
					component.getChildren().add(vp);
					// The button ids are reused below to pick each button's action.
					for(String id: new String[] { "save", "dirty", "delete", "mail" }) {
						XspCommandButton button = new XspCommandButton();
						button.setId(id);
						component.getChildren().add(button);
					}
				} else if(component instanceof XspViewPanel) {
					XspViewColumn col = new XspViewColumn();
					col.setId("colSubject");
					col.setColumnName("Subject");
					// The checkbox column lets rows be selected for the delete button's action,
					// which names this panel by its id "vp".
					col.setShowCheckbox(true);
					component.getChildren().add(col);
				} else if(component instanceof XspCommandButton) {
					XspEventHandler eh = new XspEventHandler();
					// The handler id is the button id plus "Eh", for example "saveEh".
					eh.setId(component.getId()+"Eh");
					eh.setEvent("onclick");
					eh.setSubmit(true);
					MethodBindingEx action;
					// The action is chosen by the button id. Any id other than save, dirty or
					// delete gets the mail action, which here leaves only "mail".
					if("save".equals(component.getId())) {
						SaveDocumentAction save = new SaveDocumentAction();
						save.setVar("document1");
						action = save;
					} else if("dirty".equals(component.getId())) {
						action = new DirtySaveAction();
					} else if("delete".equals(component.getId())) {
						DeleteSelectedDocumentsAction delete = new DeleteSelectedDocumentsAction();
						delete.setView("vp");
						delete.setMessage("Delete them?");
						delete.setEvent("onclick");
						action = delete;
					} else {
						SendMailAction mail = new SendMailAction();
						mail.setTo("joe@example.com");
						mail.setSubject("Hello");
						// The plain body contains the non-ASCII char é.
						mail.setBodyPlain("caf\u00e9 = coffee");
						mail.setBodyHtml("<p>rich <b>text</b></p>");
						action = mail;
					}
					// The action is given its handler as component before it is set on the
					// handler.
					action.setComponent(eh);
					eh.setAction(action);
					component.getChildren().add(eh);
				}
			}
		};
	}
}
