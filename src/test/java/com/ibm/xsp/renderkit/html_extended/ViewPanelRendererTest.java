package com.ibm.xsp.renderkit.html_extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.faces.component.UIComponent;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.xsp.component.UIEventHandler;
import com.ibm.xsp.component.UIViewPager;
import com.ibm.xsp.component.UIViewColumn;
import com.ibm.xsp.component.UIViewColumnHeader;
import com.ibm.xsp.component.UIViewPanel;
import com.ibm.xsp.model.domino.DominoViewData;
import com.ibm.xsp.renderkit.FacesTestContext;
import com.ibm.xsp.util.FacesUtil;

/**
 * A view panel over a categorised view with a resortable column and a pager, rendered and
 * decoded through the registered renderers (ViewPanelRenderer, DataTableRendererEx, XPagerRenderer).
 */
public class ViewPanelRendererTest {

	private static Session session;
	private static Database db;
	private FacesTestContext f;
	private UIViewPanel panel;

	@BeforeClass
	public static void database() throws Exception {
		File nsf = new File(System.getProperty("java.io.tmpdir"), "viewpanel"+System.nanoTime()+"/app.nsf");
		nsf.mkdirs();
		Writer w = new FileWriter(new File(nsf, "database.properties"));
		w.write("view.0.name=byCat\nview.0.col.0.item=Cat\nview.0.col.0.sort=asc\nview.0.col.0.category=true\n"
				+"view.0.col.1.item=Subject\nview.0.col.1.sort=asc\nview.0.col.1.resort=asc,desc\n");
		w.close();
		session = NotesFactory.createSession();
		db = session.getDatabase("", nsf.getPath());
		String[][] docs = {{"fruit","pear"},{"fruit","apple"},{"veg","leek"}};
		for(String[] d: docs) {
			Document doc = db.createDocument();
			doc.replaceItemValue("Cat", d[0]);
			doc.replaceItemValue("Subject", d[1]);
			doc.save();
		}
	}

	@Before
	public void page() throws Exception {
		f = new FacesTestContext();
		f.context.getExternalContext().getRequestMap().put("session", session);
		f.context.getExternalContext().getRequestMap().put("database", db);
		UIComponent form = f.add(null, "com.ibm.xsp.Form", "form1");
		panel = (UIViewPanel)f.add(form, "com.ibm.xsp.ViewPanel", "vp");
		DominoViewData data = new DominoViewData();
		data.setViewName("byCat");
		panel.setData(data);
		panel.setRows(2);
		for(String c: new String[]{"Cat","Subject"}) {
			UIViewColumn col = (UIViewColumn)f.add(panel, "com.ibm.xsp.ViewColumn", "col"+c);
			col.setColumnName(c);
			UIViewColumnHeader h = (UIViewColumnHeader)f.add(col, "header", "com.ibm.xsp.ViewColumnHeader", "h"+c);
			h.setValue(c+" title");
			h.setSortable(true);
		}
		((UIViewPager)f.add(panel, "com.ibm.xsp.ViewPager", "pager")).setLocation("top");
		f.build();
	}

	private void submit(String clientId) {
		f.postback(FacesUtil.HIDDEN_FIELD_ID, clientId);
	}

	@Test
	public void rendersCategoryRowsSortHeaderAndPager() throws Exception {
		String html = f.render(panel);
		// category row with its twistie, then the first document of the category, sorted
		assertTrue(html, html.contains("<button id=\"view:form1:vp:0:colCat__shrink:1button\" type=\"button\" title=\"Collapse fruit\""));
		assertTrue(html, html.contains("<span id=\"view:form1:vp:1:_internalViewText\">apple</span>"));
		assertFalse(html, html.contains("pear"));
		// only the resortable column is a sort link with its icon
		assertTrue(html, html.contains("<a id=\"view:form1:vp:__internal_header_title_id\" href=\"#\">Subject title</a></span><span><img id=\"view:form1:vp:__internal_header_sort_icon\" src=\"/.ibmxspres/global/theme/common/images/sort_none.gif\""));
		assertTrue(html, html.contains("<span>Cat title<span"));
		// the view pager declared at the top, first page: next and last lead further
		assertTrue(html, html.contains("<div id=\"view:form1:vp:pager\" role=\"navigation\"><span id=\"view:form1:vp:pager__first\">First</span><span id=\"view:form1:vp:pager__previous\">Previous</span>"
				+"<span id=\"view:form1:vp:pager__next\"><a id=\"view:form1:vp:pager__next__lnk\" href=\"#\" title=\"Go to next page\">Next</a></span>"));
	}

	@Test
	public void pagerNextShowsNextPage() throws Exception {
		submit("view:form1:vp:pager__next");
		assertEquals(2, panel.getFirst());
		String html = f.render(panel);
		assertTrue(html, html.contains(">pear</span>"));
		assertTrue(html, html.contains(">veg</a>"));
	}

	@Test
	public void twistieCollapsesCategory() throws Exception {
		submit("view:form1:vp:0:colCat__shrink:1");
		String html = f.render(panel);
		assertTrue(html, html.contains("title=\"Expand fruit\""));
		assertTrue(html, html.contains(">veg</a>"));
		assertFalse(html, html.contains("apple"));
	}

	@Test
	public void sortHeaderResortsColumn() throws Exception {
		UIComponent link = FacesUtil.findChildComponent(((UIComponent)panel.getChildren().get(1)).getFacet("header"), "__internal_header_title_id");
		UIEventHandler handler = null;
		for(Iterator<?> it=link.getChildren().iterator(); it.hasNext(); ) {
			Object c = it.next();
			if(c instanceof UIEventHandler) handler = (UIEventHandler)c;
		}
		submit(handler.getClientId(f.context));
		String html = f.render(panel);
		assertTrue(html, html.indexOf(">pear<")<html.indexOf(">apple<"));
	}
}
