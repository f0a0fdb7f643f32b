/*
 * Creates a database folder whose view "all" sorts on Subject, fills it with two documents, and
 * binds a module context to the current thread. It then builds a page with a form, a button and a
 * view panel over that view. A sort action with an unknown type and a delete action naming a
 * missing view are each invoked, and their error messages are compared. The view still holding two
 * entries shows the failed delete removed nothing.
 */
package com.ibm.xsp.actions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;

import lotus.domino.Database;
import lotus.domino.NotesFactory;

import org.junit.Before;
import org.junit.Test;

import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.component.UIViewColumn;
import com.ibm.xsp.component.UIViewPanel;
import com.ibm.xsp.model.domino.DominoViewData;
import com.ibm.xsp.renderkit.FacesTestContext;

/**
 * The simple actions refusing bad settings on a page of a database module: a view panel and a
 * button whose event handler runs them (the actions' jobs run through served pages:
 * PageRequestsTest).
 */
public class SimpleActionsTest {

	private Database db;
	private UIComponent button;
	private UIViewPanel panel;

	@Before
	public void page() throws Exception {
		// System.nanoTime keeps each run's folder distinct under the system temp folder.
		File nsf = new File(System.getProperty("java.io.tmpdir"), "actions"+System.nanoTime()+"/app.nsf");
		nsf.mkdirs();
		Writer w = new FileWriter(new File(nsf, "database.properties"));
		// Defines view "all" with one column on the Subject item, sorted ascending.
		w.write("view.0.name=all\nview.0.col.0.item=Subject\nview.0.col.0.sort=asc\n");
		w.close();
		db = NotesFactory.createSession().getDatabase("", nsf.getPath());
		for(String s: new String[]{"one","two"}) {
			lotus.domino.Document doc = db.createDocument();
			doc.replaceItemValue("Subject", s);
			doc.save();
		}
		// The context is installed for this thread before the page is built.
		NotesContext.initThread(new NotesContext(new NSFComponentModule(null, null, "/app.nsf", nsf.getPath())));
		FacesTestContext f = new FacesTestContext();
		UIComponent form = f.add(null, "com.ibm.xsp.Form", "form1");
		button = f.add(form, "com.ibm.xsp.CommandButton", "btn");
		panel = (UIViewPanel)f.add(form, "com.ibm.xsp.ViewPanel", "vp");
		DominoViewData view = new DominoViewData();
		view.setViewName("all");
		panel.setData(view);
		((UIViewColumn)f.add(panel, "com.ibm.xsp.ViewColumn", "subject")).setColumnName("Subject");
		f.build();
	}

	@Test
	public void actionsRefuseBadSettings() throws Exception {
		SortColumnAction sort = new SortColumnAction();
		// The action is attached to the panel's first child, the Subject column.
		sort.setComponent((UIComponent)panel.getChildren().get(0));
		sort.setColumn("Subject");
		sort.setType("sideways");
		assertEquals("Invalid sort type sideways", error(sort));
		DeleteSelectedDocumentsAction delete = new DeleteSelectedDocumentsAction();
		delete.setComponent(button);
		delete.setView("nosuch");
		assertEquals("Unable to find the target view control nosuch", error(delete));
		// Both documents remain, so the refused delete touched nothing.
		assertEquals(2, db.getView("all").getAllEntries().getCount());
	}
	/**
	 * Returns the EvaluationException message, or null if the action ran without error; any other
	 * exception propagates.
	 */
	private static String error(MethodBindingEx action) {
		try {
			action.invoke(FacesContext.getCurrentInstance(), null);
			return null;
		} catch(EvaluationException e) {
			return e.getMessage();
		}
	}
}
