/*
 * Builds the Doc test page in code, one level per call: addChildren is asked for a component's
 * children and answers by the component's type or id, so each branch relies on being called again
 * for the components it just added. createRoot attaches a Memo document data source opened for
 * editing, with its ID taken from the id URL parameter. Below the form sit a subject field, save
 * and open buttons, a data table over the Body item whose rows each get a delete button, a file
 * download of the same item, and a view panel over the memos view with a publishing column. The
 * button and handler helpers give buttons and handlers a common starting shape.
 */
package xsp;

import com.ibm.xsp.actions.DeleteAttachmentsAction;
import com.ibm.xsp.actions.OpenPageAction;
import com.ibm.xsp.actions.client.ComponentPublishPropertyAction;
import com.ibm.xsp.actions.client.ComponentPublishViewColumnAction;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspColumn;
import com.ibm.xsp.component.xp.XspCommandButton;
import com.ibm.xsp.component.xp.XspDataTableEx;
import com.ibm.xsp.component.xp.XspEventHandler;
import com.ibm.xsp.component.xp.XspFileDownload;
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
 * Test page /Doc.xsp, as the page compiler writes it: the Memo document named by the URL
 * parameter "id", its file attachments, and the memos of a view.
 * <pre>
 * &lt;xp:view&gt;
 *   &lt;xp:this.data&gt;&lt;xp:dominoDocument var="document1" formName="Memo" action="editDocument" documentId="#{param.id}"/&gt;&lt;/xp:this.data&gt;
 *   &lt;xp:form id="form1"&gt;
 *     &lt;xp:inputText id="subject" value="#{document1.Subject}"/&gt;
 *     &lt;xp:button id="save"&gt;&lt;xp:eventHandler id="saveEh" event="onclick" submit="true" save="true"&gt;
 *       &lt;xp:this.script&gt;&lt;xp:publishValue name="count" value="3" type="number"/&gt;&lt;/xp:this.script&gt;&lt;/xp:eventHandler&gt;&lt;/xp:button&gt;
 *     &lt;xp:button id="open"&gt;&lt;xp:eventHandler id="openEh" event="onclick" submit="true"&gt;
 *       &lt;xp:this.action&gt;&lt;xp:openPage name="Memo" target="openDocument" var="document1"/&gt;&lt;/xp:this.action&gt;&lt;/xp:eventHandler&gt;&lt;/xp:button&gt;
 *     &lt;xp:dataTable id="items" rows="10" var="body" value="#{document1.Body}"&gt;&lt;xp:column id="col"&gt;
 *       &lt;xp:button id="delete"&gt;&lt;xp:eventHandler id="deleteEh" event="onclick" submit="true" save="true"&gt;
 *         &lt;xp:this.action&gt;&lt;xp:deleteAttachments var="body" names="a.txt"/&gt;&lt;/xp:this.action&gt;&lt;/xp:eventHandler&gt;&lt;/xp:button&gt;
 *     &lt;/xp:column&gt;&lt;/xp:dataTable&gt;
 *     &lt;xp:fileDownload id="files" value="#{document1.Body}"/&gt;
 *     &lt;xp:viewPanel id="vp" rows="10"&gt;&lt;xp:this.data&gt;&lt;xp:dominoView viewName="memos"/&gt;&lt;/xp:this.data&gt;
 *       &lt;xp:viewColumn id="colSubject" columnName="Subject"&gt;&lt;xp:eventHandler id="publishEh" event="onclick" submit="false"&gt;
 *         &lt;xp:this.script&gt;&lt;xp:publishViewColumn name="subject" columnName="Subject"/&gt;&lt;/xp:this.script&gt;&lt;/xp:eventHandler&gt;
 *     &lt;/xp:viewColumn&gt;&lt;/xp:viewPanel&gt;
 *   &lt;/xp:form&gt;
 * &lt;/xp:view&gt;
 * </pre>
 */
public class Doc extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				DominoDocumentData data = new DominoDocumentData();
				data.setVar("document1");
				data.setFormName("Memo");
				data.setAction("editDocument");
				// The ID is a value binding, not a fixed string. It is read from the request's id
				// parameter when the data source needs it, rather than once when the page is
				// built.
				data.setValueBinding("documentId", context.getApplication().createValueBinding("#{param.id}"));
				root.addData(data);
				return root;
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				// Branches are tried in order and the first match wins, so a component that fits
				// two of them takes the earlier one. Any component that matches none gets no
				// children.
				if(component instanceof UIViewRoot) {
					XspForm form = new XspForm();
					form.setId("form1");
					component.getChildren().add(form);
				} else if(component instanceof XspForm) {
					XspInputText subject = new XspInputText();
					subject.setId("subject");
					subject.setValueBinding("value", context.getApplication().createValueBinding("#{document1.Subject}"));
					component.getChildren().add(subject);
					component.getChildren().add(button("save"));
					component.getChildren().add(button("open"));
					XspDataTableEx items = new XspDataTableEx();
					items.setId("items");
					// Each entry of Body is exposed as body, the name the delete action below
					// refers to. rows caps a page of the table at 10 entries.
					items.setVar("body");
					items.setRows(10);
					items.setValueBinding("value", context.getApplication().createValueBinding("#{document1.Body}"));
					component.getChildren().add(items);
					XspFileDownload files = new XspFileDownload();
					files.setId("files");
					files.setValueBinding("value", context.getApplication().createValueBinding("#{document1.Body}"));
					component.getChildren().add(files);
					XspViewPanel vp = new XspViewPanel();
					vp.setId("vp");
					vp.setRows(10);
					DominoViewData view = new DominoViewData();
					// The view data is tied to the panel before it becomes the panel's value. Its
					// view name is a fixed string.
					view.setComponent(vp);
					view.setViewName("memos");
					vp.setValue(view);
					component.getChildren().add(vp);
				} else if(component instanceof XspDataTableEx) {
					XspColumn col = new XspColumn();
					col.setId("col");
					component.getChildren().add(col);
				} else if(component instanceof XspColumn) {
					// A single delete button is added to the column, so the table repeats it once
					// for each displayed row.
					component.getChildren().add(button("delete"));
				} else if(component instanceof XspCommandButton) {
					// The handler id is the button id plus "Eh": save gives saveEh, open gives
					// openEh and delete gives deleteEh. The handlers of all three buttons submit
					// the page.
					XspEventHandler eh = handler(component.getId()+"Eh", true);
					// open and delete each get a server action here; save gets none. The save test
					// below is a separate if, not part of this chain, so it still runs after these
					// branches.
					if("open".equals(component.getId())) {
						OpenPageAction open = new OpenPageAction();
						open.setName("Memo");
						open.setTarget("openDocument");
						open.setVar("document1");
						open.setComponent(eh);
						eh.setAction(open);
					} else if("delete".equals(component.getId())) {
						DeleteAttachmentsAction delete = new DeleteAttachmentsAction();
						delete.setVar("body");
						delete.setNames("a.txt");
						delete.setComponent(eh);
						eh.setAction(delete);
					}
					if("save".equals(component.getId())) {
						// For save, the handler's script publishes a property named count with the
						// value 3, typed as a number.
						ComponentPublishPropertyAction publish = new ComponentPublishPropertyAction();
						publish.setName("count");
						publish.setValue(Integer.valueOf(3));
						publish.setType("number");
						publish.setComponent(eh);
						eh.setScript(publish);
					}
					// Saving the document is on for save and delete and off for open.
					eh.setSave(!"open".equals(component.getId()));
					component.getChildren().add(eh);
				} else if(component instanceof XspViewPanel) {
					XspViewColumn col = new XspViewColumn();
					col.setId("colSubject");
					col.setColumnName("Subject");
					component.getChildren().add(col);
				} else if(component instanceof XspViewColumn) {
					// This handler does not submit, so a click only runs its script, which
					// publishes the Subject column under the name subject.
					XspEventHandler eh = handler("publishEh", false);
					ComponentPublishViewColumnAction publish = new ComponentPublishViewColumnAction();
					publish.setName("subject");
					publish.setColumnName("Subject");
					publish.setComponent(eh);
					eh.setScript(publish);
					component.getChildren().add(eh);
				}
			}
		};
	}

	/**
	 * Returns a bare button with only its id. Its handler is added later, in the call made for the
	 * button.
	 */
	private static XspCommandButton button(String id) {
		XspCommandButton button = new XspCommandButton();
		button.setId(id);
		return button;
	}

	/**
	 * Each handler made here listens to onclick. submit decides whether a click posts the page.
	 */
	private static XspEventHandler handler(String id, boolean submit) {
		XspEventHandler eh = new XspEventHandler();
		eh.setId(id);
		eh.setEvent("onclick");
		eh.setSubmit(submit);
		return eh;
	}
}
