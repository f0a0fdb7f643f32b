package xsp;

import com.ibm.xsp.component.UIViewPager;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.component.xp.XspForm;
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
 * Test page /Categories.xsp, as the page compiler writes it: a view panel over its own view data
 * source (view byCat of the current database), three rows a page, a pager at the top and sortable
 * columns (headers with no id); a second panel pages the view source of the page by its var.
 * <pre>
 * &lt;xp:view xmlns:xp="http://www.ibm.com/xsp/core"&gt;
 *   &lt;xp:this.data&gt;&lt;xp:dominoView var="entries" viewName="byCat"/&gt;&lt;/xp:this.data&gt;
 *   &lt;xp:form id="form1"&gt;
 *     &lt;xp:viewPanel id="viewPanel1" rows="3"&gt;
 *       &lt;xp:this.data&gt;&lt;xp:dominoView var="view1" viewName="byCat"/&gt;&lt;/xp:this.data&gt;
 *       &lt;xp:pager id="pager" location="top"/&gt;
 *       &lt;xp:viewColumn id="colCat" columnName="Cat"&gt;&lt;xp:viewColumnHeader value="Cat" sortable="true"/&gt;&lt;/xp:viewColumn&gt;
 *       &lt;xp:viewColumn id="colSubject" columnName="Subject"&gt;&lt;xp:viewColumnHeader value="Subject" sortable="true"/&gt;&lt;/xp:viewColumn&gt;
 *     &lt;/xp:viewPanel&gt;
 *     &lt;xp:viewPanel id="viewPanel2" rows="3" value="#{entries}"&gt;
 *       &lt;xp:viewColumn id="colSubject" columnName="Subject"/&gt;
 *     &lt;/xp:viewPanel&gt;
 *   &lt;/xp:form&gt;
 * &lt;/xp:view&gt;
 * </pre>
 */
public class Categories extends AbstractCompiledPageDispatcher {

	/**
	 * Builds the tree in two steps. createRoot makes the root with the page-level view source, and
	 * addChildren fills in the children of whichever component it is given, by type or by id.
	 */
	protected AbstractCompiledPage createPage(int index) {
		return new AbstractCompiledPage() {
			protected UIViewRoot createRoot(FacesContext context) {
				UIViewRootEx2 root = new UIViewRootEx2();
				root.setId("view");
				// The source "entries" sits on the root so that the "#{entries}" binding of
				// viewPanel2 can find it by its var.
				root.addData(view("entries"));
				return root;
			}
			// Every source made here reads view byCat, so the two differ only by var: "entries" or
			// "view1".
			private DominoViewData view(String var) {
				DominoViewData data = new DominoViewData();
				data.setVar(var);
				data.setViewName("byCat");
				return data;
			}
			// The id is "col" plus the name, so "Cat" gives "colCat". With header true the column
			// gets a sortable header facet showing the name; viewPanel2 passes false and its
			// column has no header.
			private XspViewColumn column(String name, boolean header) {
				XspViewColumn column = new XspViewColumn();
				column.setId("col" + name);
				column.setColumnName(name);
				if(header) {
					XspViewColumnHeader h = new XspViewColumnHeader();
					h.setValue(name);
					h.setSortable(true);
					column.getFacets().put("header", h);
				}
				return column;
			}
			protected void addChildren(FacesContext context, UIComponent component, boolean includeFacets) {
				if(component instanceof UIViewRoot) {
					XspForm form = new XspForm();
					form.setId("form1");
					component.getChildren().add(form);
				} else if(component instanceof XspForm) {
					// viewPanel1 gets its own data source, while viewPanel2 gets only a value
					// binding to the root source. Both show three rows a page.
					XspViewPanel panel = new XspViewPanel();
					panel.setId("viewPanel1");
					panel.setRows(3);
					panel.setData(view("view1"));
					component.getChildren().add(panel);
					panel = new XspViewPanel();
					panel.setId("viewPanel2");
					panel.setRows(3);
					panel.setValueBinding("value", context.getApplication().createValueBinding("#{entries}"));
					component.getChildren().add(panel);
				} else if("viewPanel1".equals(component.getId())) {
					UIViewPager pager = new UIViewPager();
					pager.setId("pager");
					pager.setLocation("top");
					// The pager is added before the columns, as the page lists it.
					component.getChildren().add(pager);
					component.getChildren().add(column("Cat", true));
					component.getChildren().add(column("Subject", true));
				} else if("viewPanel2".equals(component.getId())) {
					component.getChildren().add(column("Subject", false));
				}
			}
		};
	}
}
