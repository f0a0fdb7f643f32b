/*
 * Builds the Functions test page in code, one level per call: addChildren answers for the root,
 * the form and the view panel by type, and relies on being called again for each component it
 * adds. createRoot attaches a Domino document data source named doc on form Topic, which the
 * @function expressions on the page work on. The form holds two texts whose values are server-side
 * script expressions. It also holds a view panel over the threads view, with one Subject column
 * that indents responses.
 */
package xsp;

import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspOutputText;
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
 * Test page /Functions.xsp, as the page compiler writes it: @functions on the page's document, @Text
 * formats and a view panel over a view of responses, searched by the URL parameter.
 * <pre>
 * &lt;xp:view&gt;
 *   &lt;xp:this.data&gt;&lt;xp:dominoDocument var="doc" formName="Topic"/&gt;&lt;/xp:this.data&gt;
 *   &lt;xp:form id="form1"&gt;
 *     &lt;xp:text id="fields" value="#{javascript:@Implode(@GetField('Subject'), ',') + '|' + @IsNewDoc()}"/&gt;
 *     &lt;xp:text id="texts" value="#{javascript:@GetField('Subject') + '|' + @Text(1234.5, ',F2') + '|' + @Text(@Date(2024, 3, 5, 14, 7, 0), 'D0S2T1')}"/&gt;
 *     &lt;xp:viewPanel id="vp"&gt;
 *       &lt;xp:this.data&gt;&lt;xp:dominoView viewName="threads" search="#{param.search}"/&gt;&lt;/xp:this.data&gt;
 *       &lt;xp:viewColumn id="colSubject" columnName="Subject" indentResponses="true"/&gt;
 *     &lt;/xp:viewPanel&gt;
 *   &lt;/xp:form&gt;
 * &lt;/xp:view&gt;
 * </pre>
 */
public class Functions extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				DominoDocumentData data = new DominoDocumentData();
				data.setVar("doc");
				data.setFormName("Topic");
				root.addData(data);
				return root;
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				if(component instanceof UIViewRoot) {
					XspForm form = new XspForm();
					form.setId("form1");
					component.getChildren().add(form);
				} else if(component instanceof XspForm) {
					XspOutputText fields = new XspOutputText();
					fields.setId("fields");
					// Joins the Subject item's values with commas, then adds a bar, then whether
					// the document is new.
					fields.setValueBinding("value", context.getApplication().createValueBinding("#{javascript:@Implode(@GetField('Subject'), ',') + '|' + @IsNewDoc()}"));
					component.getChildren().add(fields);
					XspOutputText texts = new XspOutputText();
					texts.setId("texts");
					// Shows Subject, then a formatted number, then a formatted date-time,
					// separated by bars. Both @Text inputs are fixed, so only Subject and the
					// formatting itself can change what appears.
					texts.setValueBinding("value", context.getApplication().createValueBinding("#{javascript:@GetField('Subject') + '|' + @Text(1234.5, ',F2') + '|' + @Text(@Date(2024, 3, 5, 14, 7, 0), 'D0S2T1')}"));
					component.getChildren().add(texts);
					XspViewPanel vp = new XspViewPanel();
					vp.setId("vp");
					DominoViewData data = new DominoViewData();
					data.setViewName("threads");
					// search is bound to the search URL parameter and read when the view data
					// needs it, so each request can filter the view differently. setData attaches
					// the data to the panel.
					data.setValueBinding("search", context.getApplication().createValueBinding("#{param.search}"));
					vp.setData(data);
					component.getChildren().add(vp);
				} else if(component instanceof XspViewPanel) {
					XspViewColumn col = new XspViewColumn();
					col.setId("colSubject");
					col.setColumnName("Subject");
					// In this column, response documents in the threads view are shown indented
					// under their parents.
					col.setIndentResponses(true);
					component.getChildren().add(col);
				}
			}
		};
	}
}
