/*
 * Builds the Controls test page in code. The page is a form bound to a Domino document data source
 * named document1 on form Ctl. It has a required text field with its messages, a checkbox group
 * and a multi-select list box fed by fixed select items, a Save button whose event handler saves
 * the document, and a text that echoes the saved values. createRoot makes the root and its data
 * source. addChildren then builds the whole tree, through the add and items helpers, in the call
 * it receives for the root.
 */
package xsp;

import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspCommandButton;
import com.ibm.xsp.component.xp.XspEventHandler;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.component.xp.XspMessage;
import com.ibm.xsp.component.xp.XspMessages;
import com.ibm.xsp.component.xp.XspOutputText;
import com.ibm.xsp.component.xp.XspSelectManyCheckbox;
import com.ibm.xsp.component.xp.XspSelectManyListbox;
import com.ibm.xsp.model.domino.DominoDocumentData;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;

import javax.faces.component.UIComponent;
import javax.faces.component.UISelectItem;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /Controls.xsp, as the page compiler writes it:
 * <pre>
 * &lt;xp:view&gt;
 *   &lt;xp:this.data&gt;&lt;xp:dominoDocument var="document1" formName="Ctl"/&gt;&lt;/xp:this.data&gt;
 *   &lt;xp:form id="form1"&gt;
 *     &lt;xp:inputText id="req" value="#{document1.Req}" required="true" requiredMessage="Req needed"/&gt;
 *     &lt;xp:message id="m" for="req"/&gt;
 *     &lt;xp:messages id="msgs"/&gt;
 *     &lt;xp:checkBoxGroup id="colors" value="#{document1.Colors}"&gt;(items red, green, blue)&lt;/xp:checkBoxGroup&gt;
 *     &lt;xp:listBox id="sizes" multiple="true" value="#{document1.Sizes}"&gt;(items S, M, L)&lt;/xp:listBox&gt;
 *     &lt;xp:button id="save" value="Save"&gt;
 *       &lt;xp:eventHandler id="eh" event="onclick" submit="true" refreshMode="complete" action="#{javascript:document1.save()}"/&gt;
 *     &lt;/xp:button&gt;
 *     &lt;xp:text id="out" value="#{javascript:@Implode(document1.getItemValue('Colors'), '|') + ' ' + @Implode(document1.getItemValue('Sizes'), '|') + ' ' + document1.getNoteID()}"/&gt;
 *   &lt;/xp:form&gt;
 * &lt;/xp:view&gt;
 * </pre>
 */
public class Controls extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				// The data source is attached to the root, where the #{document1...} bindings
				// built below look it up.
				UIViewRootEx2 root = new UIViewRootEx2();
				DominoDocumentData data = new DominoDocumentData();
				data.setVar("document1");
				data.setFormName("Ctl");
				root.addData(data);
				return root;
			}
			// Sets the id and binds the value property only when an expression is given. It
			// appends c to the end of parent's children and returns c, so callers can cast it and
			// set more properties. Because it appends, the order of calls fixes the order of
			// children. The binding is built from the current FacesContext rather than from a
			// passed one.
			private UIComponent add(UIComponent parent, UIComponent c, String id, String value) {
				c.setId(id);
				if(value!=null) {
					c.setValueBinding("value", FacesContext.getCurrentInstance().getApplication().createValueBinding(value));
				}
				parent.getChildren().add(c);
				return c;
			}
			// Adds one select item per string, using the same text as both value and label, in
			// argument order. With no strings, nothing is added.
			private void items(UIComponent parent, String... values) {
				for(String v: values) {
					UISelectItem item = new UISelectItem();
					item.setItemValue(v);
					item.setItemLabel(v);
					parent.getChildren().add(item);
				}
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				// Every other component returns at once, so children are created only once, all in
				// the call made for the view root.
				if(!(component instanceof UIViewRoot)) {
					return;
				}
				UIComponent form = add(component, new XspForm(), "form1", null);
				XspInputText req = (XspInputText)add(form, new XspInputText(), "req", "#{document1.Req}");
				// With required set, an empty submission fails validation with the message "Req
				// needed", which the message control m shows. In JSF a failed validation skips the
				// later phases, so the save action does not run.
				req.setRequired(true);
				req.setRequiredMessage("Req needed");
				((XspMessage)add(form, new XspMessage(), "m", null)).setFor("req");
				add(form, new XspMessages(), "msgs", null);
				items(add(form, new XspSelectManyCheckbox(), "colors", "#{document1.Colors}"), "red", "green", "blue");
				items(add(form, new XspSelectManyListbox(), "sizes", "#{document1.Sizes}"), "S", "M", "L");
				XspCommandButton save = (XspCommandButton)add(form, new XspCommandButton(), "save", null);
				save.setValue("Save");
				// The handler is a child of the button, so it fires on the button's click. submit
				// with complete refresh posts the form and re-renders the whole page.
				XspEventHandler eh = (XspEventHandler)add(save, new XspEventHandler(), "eh", null);
				eh.setEvent("onclick");
				eh.setSubmit(true);
				eh.setRefreshMode("complete");
				eh.setAction(context.getApplication().createMethodBinding("#{javascript:document1.save()}", null));
				// Shows both multi-value fields, each joined by a bar, then the note ID, with
				// spaces between them. For example, red and blue checked with S and L selected
				// gives "red|blue S|L" followed by the ID.
				add(form, new XspOutputText(), "out", "#{javascript:@Implode(document1.getItemValue('Colors'), '|') + ' ' + @Implode(document1.getItemValue('Sizes'), '|') + ' ' + document1.getNoteID()}");
			}
		};
	}
}
