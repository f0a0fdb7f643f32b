/*
 * Builds the Memo test page in code, one level per call: addChildren gives the root two forms,
 * then picks the children for form1 and form2 by id and for the Save button by type. It relies on
 * being called again for each component it adds. createRoot attaches a Domino document data source
 * document1 on form Memo, which the fields, the button's action and the texts use. form1 holds the
 * subject and rich-text body fields, the Save button and two read-only texts; form2 holds only a
 * file upload control.
 */
package xsp;

import com.ibm.xsp.component.UIFileuploadEx;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspCommandButton;
import com.ibm.xsp.component.xp.XspEventHandler;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspInputRichText;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.component.xp.XspOutputText;
import com.ibm.xsp.model.domino.DominoDocumentData;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /Memo.xsp, as the page compiler writes it:
 * <pre>
 * &lt;xp:view&gt;
 *   &lt;xp:this.data&gt;&lt;xp:dominoDocument var="document1" formName="Memo"/&gt;&lt;/xp:this.data&gt;
 *   &lt;xp:form id="form1"&gt;
 *     &lt;xp:inputText id="subject" value="#{document1.Subject}"/&gt;
 *     &lt;xp:inputRichText id="body" value="#{document1.Body}"/&gt;
 *     &lt;xp:button id="save" value="Save"&gt;
 *       &lt;xp:eventHandler id="eh" event="onclick" submit="true" refreshMode="complete" action="#{javascript:document1.replaceItemValue('Tags', ['a', 'b']); document1.save()}"/&gt;
 *     &lt;/xp:button&gt;
 *     &lt;xp:text id="info" value="#{javascript:viewScope.put('n', (viewScope.get('n') || 0) + 1); context.getUrl().getPath() + ' ' + viewScope.get('n') + ' ' + @DbTitle() + ' ' + document1.getNoteID() + ' ' + document1.isEditable()}"/&gt;
 *     &lt;xp:text id="tags" value="#{javascript:@Implode(document1.getItemValue('Tags'), '|')}"/&gt;
 *   &lt;/xp:form&gt;
 *   &lt;xp:form id="form2"&gt;&lt;xp:fileUpload id="file"/&gt;&lt;/xp:form&gt;
 * &lt;/xp:view&gt;
 * </pre>
 */
public class Memo extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				DominoDocumentData data = new DominoDocumentData();
				data.setVar("document1");
				data.setFormName("Memo");
				root.addData(data);
				return root;
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				if(component instanceof UIViewRoot) {
					// Both forms are direct children of the root, in this order: form1, then
					// form2.
					for(String id: new String[] { "form1", "form2" }) {
						XspForm form = new XspForm();
						form.setId(id);
						component.getChildren().add(form);
					}
				} else if("form1".equals(component.getId())) {
					XspInputText subject = new XspInputText();
					subject.setId("subject");
					subject.setValueBinding("value", context.getApplication().createValueBinding("#{document1.Subject}"));
					component.getChildren().add(subject);
					XspInputRichText body = new XspInputRichText();
					body.setId("body");
					body.setValueBinding("value", context.getApplication().createValueBinding("#{document1.Body}"));
					component.getChildren().add(body);
					XspCommandButton save = new XspCommandButton();
					save.setId("save");
					save.setValue("Save");
					// The button's event handler is not added here; it comes in the later call
					// made for the button.
					component.getChildren().add(save);
					XspOutputText info = new XspOutputText();
					info.setId("info");
					// Each evaluation first increments viewScope n, starting from 0 when it is
					// unset, so the first evaluation shows 1 and the next shows 2. The text then
					// gives the URL path, that count, the database title, the note ID and whether
					// the document is editable, separated by spaces.
					info.setValueBinding("value", context.getApplication().createValueBinding(
							"#{javascript:viewScope.put('n', (viewScope.get('n') || 0) + 1); context.getUrl().getPath() + ' ' + viewScope.get('n') + ' ' + @DbTitle() + ' ' + document1.getNoteID() + ' ' + document1.isEditable()}"));
					component.getChildren().add(info);
					XspOutputText tags = new XspOutputText();
					tags.setId("tags");
					// After a save through the button this shows "a|b", the two tags the action
					// writes.
					tags.setValueBinding("value", context.getApplication().createValueBinding("#{javascript:@Implode(document1.getItemValue('Tags'), '|')}"));
					component.getChildren().add(tags);
				} else if(component instanceof XspCommandButton) {
					XspEventHandler eh = new XspEventHandler();
					eh.setId("eh");
					eh.setEvent("onclick");
					eh.setSubmit(true);
					eh.setRefreshMode("complete");
					// The action writes Tags before saving, so the new item is part of the saved
					// note. refreshMode complete re-renders the whole page afterwards.
					eh.setAction(context.getApplication().createMethodBinding("#{javascript:document1.replaceItemValue('Tags', ['a', 'b']); document1.save()}", null));
					component.getChildren().add(eh);
				} else if("form2".equals(component.getId())) {
					// The upload control sits alone in form2, apart from the fields of form1.
					UIFileuploadEx file = new UIFileuploadEx();
					file.setId("file");
					component.getChildren().add(file);
				}
			}
		};
	}
}
