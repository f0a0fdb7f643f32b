package com.ibm.xsp.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

/*
 * The view panels of the page xsp.Categories, served by the launcher with the file state
 * manager: the one over its own view data source pages and sorts across postbacks, the one bound
 * to the page's source by its var pages the same view.
 */
public class ViewPanelPageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pagesAndSortsAcrossPostbacks() throws Exception {
		// The view byCat is categorised on Cat and sorted on Subject, which can be re-sorted
		// ascending or descending.
		File db = LauncherProcess.database(tmp.getRoot(), "t.nsf", new String[] { "title=T", "view.0.name=byCat",
				"view.0.col.0.item=Cat", "view.0.col.0.sort=asc", "view.0.col.0.category=true",
				"view.0.col.1.item=Subject", "view.0.col.1.sort=asc", "view.0.col.1.resort=asc,desc" }, "Categories.xsp");
		String[] subjects = { "pear", "apple", "fig", "plum", "leek", "kale", "bean", "corn" };
		for (int i = 0; i < subjects.length; i++) {
			// Each note gets a file named by the hex of 0x800 + 4 * i. For example, i = 0 gives
			// 800.properties and i = 7 gives 81c.properties.
			PrintWriter w = new PrintWriter(new File(db, "notes/" + Integer.toHexString(0x800 + 4 * i) + ".properties"), "UTF-8");
			w.println("$class=1\n$unid=" + String.format("%032X", 0x800 + i));
			// The first four subjects are in the fruit category and the last four in veg.
			w.println("item.0.name=Cat\nitem.0.type=1280\nitem.0.count=1\nitem.0.summary=true\nitem.0.v.0=" + (i < 4 ? "fruit" : "veg"));
			w.println("item.1.name=Subject\nitem.1.type=1280\nitem.1.count=1\nitem.1.summary=true\nitem.1.v.0=" + subjects[i]);
			w.close();
		}
		// With the file state manager, the panels' page and sort must survive each postback
		// through the saved view state.
		LauncherProcess server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"), "xsp.persistence.mode=file");
		try {
			String page = "/t.nsf/Categories.xsp";
			String[] r = server.get(page);
			// Category rows count as rows here, so the first page of three rows is the category
			// followed by its first two subjects in order.
			assertEquals(r[1], "[fruit, apple, fig]", rows(r[1], "viewPanel1"));
			assertEquals(r[1], "[apple, fig]", rows(r[1], "viewPanel2"));
			r = server.post(page, LauncherProcess.form(r[1], "view:form1", "view:form1:viewPanel1:pager__next"));
			assertEquals(r[1], "[pear, plum, veg]", rows(r[1], "viewPanel1"));
			r = server.post(page, LauncherProcess.form(r[1], "view:form1", "view:form1:viewPanel1:pager__next"));
			assertEquals(r[1], "[bean, corn, kale]", rows(r[1], "viewPanel1"));
			// the sort handler of the Subject header, as the page's scripts attach it to its link
			Matcher sort = Pattern.compile("XSP.attachEvent\\(\"([^\"]+)\", \"view:form1:viewPanel1:__internal_header_title_id\", \"onclick\"").matcher(r[1]);
			assertTrue(r[1], sort.find());
			// ascending (the view's order), then descending within the categories
			r = server.post(page, LauncherProcess.form(r[1], "view:form1", sort.group(1)));
			// The first click sorts ascending, which is the view's own order, so the third page is
			// unchanged.
			assertEquals(r[1], "[bean, corn, kale]", rows(r[1], "viewPanel1"));
			r = server.post(page, LauncherProcess.form(r[1], "view:form1", sort.group(1)));
			// The pager stays on the third page. Descending, the pages are fruit, plum, pear /
			// fig, apple, veg / leek, kale, corn.
			assertEquals(r[1], "[leek, kale, corn]", rows(r[1], "viewPanel1"));
			r = server.post(page, LauncherProcess.form(r[1], "view:form1", "view:form1:viewPanel1:pager__first"));
			assertEquals(r[1], "[fruit, plum, pear]", rows(r[1], "viewPanel1"));
			// The second panel is not moved by the paging or sorting of the first.
			assertEquals(r[1], "[apple, fig]", rows(r[1], "viewPanel2"));
		} finally {
			server.stop();
		}
	}

	/** The categories and subjects of the rows a panel renders. */
	private static String rows(String html, String panel) {
		List<String> rows = new ArrayList<String>();
		// This matches a subject's text or a category link's text in each numbered row of the
		// panel.
		Matcher m = Pattern.compile("id=\"view:form1:" + panel + ":\\d+:(?:_internalViewText|colCat__shrink:[\\d.]+link)\"[^>]*>([^<]*)<").matcher(html);
		while (m.find()) {
			rows.add(m.group(1));
		}
		return rows.toString();
	}
}
