package com.ibm.xsp.model.domino;

import java.io.*;
import java.util.*;
import javax.faces.component.UIComponent;
import lotus.domino.*;
import org.junit.*;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.model.domino.wrapped.*;
import com.ibm.xsp.renderkit.FacesTestContext;

public class ProbeScratch {
	@Test public void probe() throws Exception {
		File nsf = new File(System.getProperty("java.io.tmpdir"), "probe"+System.nanoTime()+"/p.nsf"); nsf.mkdirs();
		Writer w = new FileWriter(new File(nsf, "database.properties"));
		w.write("view.0.name=byCat\nview.0.col.0.item=Cat\nview.0.col.0.sort=asc\nview.0.col.0.category=true\nview.0.col.1.item=Subject\nview.0.col.1.sort=asc\n"
			+"view.1.name=threads\nview.1.responses=true\nview.1.col.0.item=Subject\nview.1.col.0.sort=asc\n");
		w.close();
		Session session = NotesFactory.createSession();
		Database db = session.getDatabase("", nsf.getPath());
		String[][] docs = { { "fruit", "pear" }, { "fruit", "apple" }, { "veg", "leek" }, { "veg", "kale" }, { "fruit", "fig" } };
		Document parent = null;
		for (String[] d : docs) {
			Document doc = db.createDocument();
			doc.replaceItemValue("Cat", d[0]);
			doc.replaceItemValue("Subject", d[1]);
			doc.save();
			if(parent==null) parent = doc;
		}
		Document resp = db.createDocument(); resp.replaceItemValue("Subject","re pear"); resp.makeResponse(parent); resp.save();
		NotesContext.initThread(new NotesContext(new NSFComponentModule(new LCDEnvironment(), null, "/p.nsf", db.getFilePath())));
		String[][] cases = { {"byCat","expandLevel=1"}, {"byCat","startKeys=veg"}, {"byCat","keys=fruit,exact=false"}, {"threads","parentId="+parent.getUniversalID()}, {"threads",""}, {"byCat","keys=fr"}, {"byCat","keys=fr,exact=true"}, {"byCat","search=leek"}, {"byCat","categoryFilter=fruit,expandLevel=0"} };
		for(String[] c: cases) {
			FacesTestContext f = new FacesTestContext();
			f.context.getExternalContext().getRequestMap().put("session", session);
			f.context.getExternalContext().getRequestMap().put("database", db);
			UIComponent vp = f.add(null, "com.ibm.xsp.ViewPanel", "vp");
			f.build();
			DominoViewData data = new DominoViewData();
			data.setComponent(vp);
			data.setViewName(c[0]);
			for(String kv: c[1].split(",")) {
				if(kv.startsWith("expandLevel=")) data.setExpandLevel(Integer.parseInt(kv.substring(12)));
				if(kv.startsWith("startKeys=")) data.setStartKeys(kv.substring(10));
				if(kv.startsWith("keys=")) data.setKeys(kv.substring(5));
				if(kv.equals("exact=true")) data.setKeysExactMatch(true);
				if(kv.startsWith("parentId=")) data.setParentId(kv.substring(9));
				if(kv.startsWith("search=")) data.setSearch(kv.substring(7));
				if(kv.startsWith("categoryFilter=")) data.setCategoryFilter(kv.substring(15));
			}
			try {
				DominoViewDataModel m = (DominoViewDataModel)data.getDataModel();
				List<String> r = new ArrayList<String>();
				for (int i = 0; i < 20; i++) {
					m.setRowIndex(i);
					if (!m.isRowAvailable()) break;
					DominoViewEntry e = (DominoViewEntry)m.getRowData();
					r.add(m.isRowCategory() ? "[" + m.getCategoryName() + "]" : String.valueOf(e.getColumnValue("Subject"))+"@"+m.getRowPosition()+"/"+m.getIndentLevel());
				}
				System.out.println(Arrays.toString(c)+" => "+r+" count="+m.getRowCount());
			} catch(Throwable t) { System.out.println(Arrays.toString(c)+" !! "+t); t.printStackTrace(System.out); }
			f.context.release();
		}
	}
}
