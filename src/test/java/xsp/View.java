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
 * Test page /View.xsp, as the page compiler writes it: a view panel of two rows a page over the
 * view "bySubject", with a pager at the top and a header that resorts its column.
 * <pre>
 * &lt;xp:view&gt;&lt;xp:form id="form1"&gt;
 *   &lt;xp:viewPanel id="vp" rows="2"&gt;
 *     &lt;xp:this.data&gt;&lt;xp:dominoView viewName="bySubject"/&gt;&lt;/xp:this.data&gt;
 *     &lt;xp:pager id="pager" location="top"/&gt;
 *     &lt;xp:viewColumn id="colSubject" columnName="Subject"&gt;
 *       &lt;xp:viewColumnHeader xp:key="header" value="Subject" sortable="true"/&gt;
 *     &lt;/xp:viewColumn&gt;
 *   &lt;/xp:viewPanel&gt;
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
					vp.setRows(2);
					DominoViewData data = new DominoViewData();
					data.setComponent(vp);
					data.setViewName("bySubject");
					vp.setValue(data);
					component.getChildren().add(vp);
				} else if(component instanceof XspViewPanel) {
					UIViewPager pager = new UIViewPager();
					pager.setId("pager");
					pager.setLocation("top");
					component.getChildren().add(pager);
					XspViewColumn col = new XspViewColumn();
					col.setId("colSubject");
					col.setColumnName("Subject");
					component.getChildren().add(col);
				} else if(component instanceof XspViewColumn && includeFacets) {
					XspViewColumnHeader header = new XspViewColumnHeader();
					header.setValue("Subject");
					header.setSortable(true);
					component.getFacets().put("header", header);
				}
			}
		};
	}
}
