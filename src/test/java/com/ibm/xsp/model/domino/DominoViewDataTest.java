package com.ibm.xsp.model.domino;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.xsp.model.domino.wrapped.DominoViewEntry;
import com.ibm.xsp.renderkit.FacesTestContext;

/*
 * The view data source over a view of a database in a temp folder: the data model's rows as a
 * repeat reads them, with a category filter, keys and a resort by a sortable column.
 */
public class DominoViewDataTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static Session session;
	private static Database db;
	private FacesTestContext f;

	@BeforeClass
	public static void database() throws Exception {
		File nsf = tmp.newFolder("views.nsf");
		Writer w = new FileWriter(new File(nsf, "database.properties"));
		w.write("view.0.name=byCat\nview.0.col.0.item=Cat\nview.0.col.0.sort=asc\nview.0.col.0.category=true\n"
				+ "view.0.col.1.item=Subject\nview.0.col.1.sort=asc\n"
				+ "view.1.name=bySubject\nview.1.col.0.item=Subject\nview.1.col.0.sort=asc\nview.1.col.0.resort=asc,desc\nview.1.col.1.item=Cat\n");
		w.close();
		session = NotesFactory.createSession();
		db = session.getDatabase("", nsf.getPath());
		String[][] docs = { { "fruit", "pear" }, { "fruit", "apple" }, { "veg", "leek" }, { "veg", "kale" }, { "fruit", "fig" } };
		for (String[] d : docs) {
			Document doc = db.createDocument();
			doc.replaceItemValue("Cat", d[0]);
			doc.replaceItemValue("Subject", d[1]);
			doc.save();
		}
	}

	@After
	public void release() {
		f.context.release();
	}

	private DominoViewData data(String view) throws Exception {
		f = new FacesTestContext();
		f.context.getExternalContext().getRequestMap().put("session", session);
		f.context.getExternalContext().getRequestMap().put("database", db);
		UIComponent repeat = f.add(null, "com.ibm.xsp.ViewPanel", "vp");
		f.build();
		DominoViewData data = new DominoViewData();
		data.setComponent(repeat);
		data.setViewName(view);
		return data;
	}

	/** The rows from first, count rows at most: the category or the column's value. */
	private static String rows(DominoViewData data, int first, int count) throws Exception {
		DominoViewDataModel m = (DominoViewDataModel)data.getDataModel();
		List<String> r = new ArrayList<String>();
		for (int i = first; i < first + count; i++) {
			m.setRowIndex(i);
			if (!m.isRowAvailable()) break;
			DominoViewEntry e = (DominoViewEntry)m.getRowData();
			r.add(m.isRowCategory() ? "[" + m.getCategoryName() + "]" : String.valueOf(e.getColumnValue("Subject")));
		}
		return r.toString();
	}

	@Test
	public void pagesOfACategorisedView() throws Exception {
		DominoViewData data = data("byCat");
		assertEquals("[[fruit], apple, fig]", rows(data, 0, 3));
		assertEquals("[pear, [veg], kale]", rows(data, 3, 3));
		assertEquals("[leek]", rows(data, 6, 3));
	}

	@Test
	public void categoryFilterKeepsOneCategory() throws Exception {
		DominoViewData data = data("byCat");
		data.setCategoryFilter("veg");
		assertEquals("[kale, leek]", rows(data, 0, 10));
	}

	@Test
	public void sortColumnResortsTheView() throws Exception {
		DominoViewData data = data("bySubject");
		data.setSortColumn("Subject");
		data.setSortOrder("descending");
		assertEquals("[pear, leek, kale, fig, apple]", rows(data, 0, 10));
	}

	@Test
	public void keysSelectAndStartKeysPosition() throws Exception {
		DominoViewData data = data("bySubject");
		data.setKeys("kale");
		assertEquals("[kale]", rows(data, 0, 10));
		f.context.release();
		data = data("byCat");
		data.setStartKeys("veg");
		assertEquals("[[veg], kale, leek]", rows(data, 0, 10));
	}
}
