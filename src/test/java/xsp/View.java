package xsp;

import com.ibm.xsp.component.UIViewPager;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspForm;
import com.ibm.xsp.component.xp.XspOutputText;
import com.ibm.xsp.component.xp.XspViewColumn;
import com.ibm.xsp.component.xp.XspViewColumnHeader;
import com.ibm.xsp.component.xp.XspViewPanel;
import com.ibm.xsp.model.domino.DominoViewData;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;
import com.ibm.xsp.page.compiled.AbstractCompiledPageDispatcher;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Test page /View.xsp, as the page compiler writes it: a view panel of three rows a page over the
 * categorised view "byCat", filtered by the URL parameters, with a pager at the top and a header
 * that resorts the column of the subjects; a text looks up the view.
 * <pre>
 * &lt;xp:view&gt;&lt;xp:form id="form1"&gt;
 *   &lt;xp:viewPanel id="vp" rows="3"&gt;
 *     &lt;xp:this.data&gt;&lt;xp:dominoView viewName="byCat" categoryFilter="#{param.categoryFilter}"
 *       keys="#{param.keys}" startKeys="#{param.startKeys}"/&gt;&lt;/xp:this.data&gt;
 *     &lt;xp:pager id="pager" location="top"/&gt;
 *     &lt;xp:viewColumn id="colCat" columnName="Cat"/&gt;
 *     &lt;xp:viewColumn id="colSubject" columnName="Subject"&gt;
 *       &lt;xp:viewColumnHeader xp:key="header" value="Subject" sortable="true"/&gt;
 *     &lt;/xp:viewColumn&gt;
 *   &lt;/xp:viewPanel&gt;
 *   &lt;xp:text id="lookup" value="#{javascript:database.getTitle() + ': ' + @DbColumn(@DbName(), 'byCat', 1).join(',')
 *     + ' | ' + @DbLookup(@DbName(), 'byCat', 'veg', 2).join(',') + ' | ' + @DbLookup(@DbName(), 'byCat', 'fruit', 'Subject')
 *     + ' | ' + @Name('[ABBREVIATE]', 'CN=Joe Doe/O=Acme')}"/&gt;
 * &lt;/xp:form&gt;&lt;/xp:view&gt;
 * </pre>
 */
public class View extends AbstractCompiledPageDispatcher {

	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				return new UIViewRootEx2();
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				if(component instanceof UIViewRoot) {
					XspForm form = new XspForm();
					form.setId("form1");
					component.getChildren().add(form);
				} else if(component instanceof XspForm) {
					XspViewPanel vp = new XspViewPanel();
					vp.setId("vp");
					// Three rows a page; the pager moves through the remaining rows.
					vp.setRows(3);
					DominoViewData data = new DominoViewData();
					data.setViewName("byCat");
					// Binds categoryFilter, keys and startKeys each to the URL parameter of the
					// same name, for example "#{param.keys}". A parameter absent from the request
					// gives its binding no value.
					for(String p: new String[] { "categoryFilter", "keys", "startKeys" }) {
						data.setValueBinding(p, context.getApplication().createValueBinding("#{param."+p+"}"));
					}
					vp.setData(data);
					component.getChildren().add(vp);
					XspOutputText lookup = new XspOutputText();
					lookup.setId("lookup");
					// The three string pieces join into the single expression shown in the class
					// comment.
					lookup.setValueBinding("value", context.getApplication().createValueBinding("#{javascript:database.getTitle() + ': ' + @DbColumn(@DbName(), 'byCat', 1).join(',')"
							+ " + ' | ' + @DbLookup(@DbName(), 'byCat', 'veg', 2).join(',') + ' | ' + @DbLookup(@DbName(), 'byCat', 'fruit', 'Subject')"
							+ " + ' | ' + @Name('[ABBREVIATE]', 'CN=Joe Doe/O=Acme')}"));
					component.getChildren().add(lookup);
				} else if(component instanceof XspViewPanel) {
					// The pager is added before the columns, as in the page source.
					UIViewPager pager = new UIViewPager();
					pager.setId("pager");
					pager.setLocation("top");
					component.getChildren().add(pager);
					// The ids come out as "colCat" and "colSubject". The facet branch below finds
					// the subject column by that id, so the name and the id check must change
					// together.
					for(String c: new String[] { "Cat", "Subject" }) {
						XspViewColumn col = new XspViewColumn();
						col.setId("col"+c);
						col.setColumnName(c);
						component.getChildren().add(col);
					}
				} else if("colSubject".equals(component.getId()) && includeFacets) {
					XspViewColumnHeader header = new XspViewColumnHeader();
					header.setValue("Subject");
					header.setSortable(true);
					// Stored under the facet name "header", the xp:key of the page source.
					component.getFacets().put("header", header);
				}
			}
		};
	}
}
