package com.ibm.xsp.renderkit.html_extended;

import java.io.*;
import javax.faces.component.*;
import org.junit.Test;
import com.ibm.xsp.renderkit.FacesTestContext;
import com.ibm.xsp.component.*;
import com.ibm.xsp.model.domino.DominoViewData;

public class ScratchView {
	@Test public void view() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "vp"+System.nanoTime()); File db = new File(dir, "app.nsf"); db.mkdirs();
		System.setProperty("lotus.domino.data", dir.getPath());
		Writer w = new FileWriter(new File(db, "database.properties"));
		w.write("view.0.name=byCat\nview.0.col.0.title=Category\nview.0.col.0.item=Cat\nview.0.col.0.sort=asc\nview.0.col.0.category=true\nview.0.col.1.title=Subject\nview.0.col.1.item=Subject\nview.0.col.1.sort=asc\nview.0.col.1.resort=asc,desc\n");
		w.close();
		lotus.domino.Session s = lotus.domino.NotesFactory.createSession();
		lotus.domino.Database d = s.getDatabase("", "app.nsf");
		String[][] docs = {{"fruit","pear"},{"fruit","apple"},{"veg","leek"}};
		for(String[] x: docs) { lotus.domino.Document doc = d.createDocument(); doc.replaceItemValue("Cat", x[0]); doc.replaceItemValue("Subject", x[1]); doc.save(); }
		FacesTestContext f = new FacesTestContext();
		f.context.getExternalContext().getRequestMap().put("session", s);
		f.context.getExternalContext().getRequestMap().put("database", d);
		UIComponent form = f.add(null, "com.ibm.xsp.Form", "form1");
		UIViewPanel vp = (UIViewPanel)f.add(form, "com.ibm.xsp.ViewPanel", "vp");
		DominoViewData dv = new DominoViewData(); dv.setComponent(vp); dv.setViewName("byCat"); dv.setVar("view1");
		vp.setValue(dv.getDataModel()); vp.setRows(2);
		for(String c: new String[]{"Cat","Subject"}) {
			UIViewColumn col = (UIViewColumn)f.add(vp, "com.ibm.xsp.ViewColumn", "col"+c);
			col.setColumnName(c);
			UIViewColumnHeader h = (UIViewColumnHeader)f.add(col, "header", "com.ibm.xsp.ViewColumnHeader", "h"+c);
			h.setValue(c); h.setSortable(true);
		}
		UIPager p = (UIPager)f.add(vp, UIViewPanel.HEADER_PAGER, "com.ibm.xsp.Pager", "pager"); p.setLayout("Previous Group Next");
		f.build();
		javax.faces.model.DataModel dm = vp.getDataModel(); System.out.println("rows="+dm.getRowCount()+" allentries="+d.getView("byCat").getAllEntries().getCount()); dm.setRowIndex(0); System.out.println("avail="+dm.isRowAvailable()+" "+dm.getRowData());
		System.out.println(f.render(vp));
	}
}
