package com.ibm.xsp.model.domino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.faces.el.ValueBinding;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.binding.ValueBindingEx;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.http.MimeMultipart;
import com.ibm.xsp.model.domino.wrapped.DominoDocument;
import com.ibm.xsp.model.domino.wrapped.DominoRichTextItem;
import com.ibm.xsp.renderkit.FacesTestContext;

/*
 * The document data source of a page over a database in a temp folder, opened by the page's URL
 * parameters in the request's context of the module: a new document edited through
 * #{document1.Subject} (rich text as MIME) and saved, then opened again by its id.
 */
public class DominoDocumentDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FacesTestContext f;

	@After
	public void release() {
		f.context.release();
		NotesContext.termThread();
	}

	private DominoDocumentData page(Database db, String action, String id) throws Exception {
		// the request's context of the module serving the database
		if(NotesContext.getCurrentUnchecked()==null) {
			NotesContext.initThread(new NotesContext(new NSFComponentModule(new LCDEnvironment(), null, "/docs.nsf", db.getFilePath())));
		}
		f = new FacesTestContext();
		f.context.getExternalContext().getRequestMap().put("session", db.getParent());
		f.context.getExternalContext().getRequestMap().put("database", db);
		DominoDocumentData data = new DominoDocumentData();
		data.setVar("document1");
		data.setFormName("Memo");
		// the page's URL parameters
		f.params.put("action", action);
		if(id!=null) f.params.put("documentId", id);
		((UIViewRootEx)f.root).addData(data);
		f.build();
		return data;
	}

	@Test
	public void createEditSaveAndOpenAgain() throws Exception {
		Session session = NotesFactory.createSession();
		Database db = session.getDatabase("", tmp.newFolder("docs.nsf").getPath());
		DominoDocumentData data = page(db, "newDocument", null);
		ValueBinding subject = f.context.getApplication().createValueBinding("#{document1.Subject}");
		subject.setValue(f.context, "Hello");
		DominoDocument doc = (DominoDocument)data.getDataObject();
		assertTrue(doc.isNewNote());
		assertTrue(data.save(f.context, false));
		String id = doc.getNoteID();
		f.context.release();

		data = page(session.getDatabase("", db.getFilePath()), "editDocument", id);
		doc = (DominoDocument)data.getDataObject();
		assertFalse(doc.isNewNote());
		assertEquals("Hello", f.context.getApplication().createValueBinding("#{document1.Subject}").getValue(f.context));
		assertEquals("Memo", doc.getDocument().getItemValueString("Form"));
		ValueBinding js = f.context.getApplication().createValueBinding("#{javascript:document1.getItemValueString('Subject') + '|' + document1.isNewNote()}");
		((ValueBindingEx)js).setComponent(f.root);
		assertEquals("Hello|false", js.getValue(f.context));
		assertTrue(doc.isEditable());
	}

	@Test
	public void richTextIsSavedAsMimeAndReadBack() throws Exception {
		Session session = NotesFactory.createSession();
		Database db = session.getDatabase("", tmp.newFolder("docs.nsf").getPath());
		DominoDocumentData data = page(db, "newDocument", null);
		f.context.getApplication().createValueBinding("#{document1.Body}").setValue(f.context, MimeMultipart.fromHTML("<p>Hello <b>rich</b> text</p>"));
		assertTrue(data.save(f.context, false));
		String id = ((DominoDocument)data.getDataObject()).getNoteID();
		f.context.release();

		data = page(session.getDatabase("", db.getFilePath()), "openDocument", id);
		DominoDocument doc = (DominoDocument)data.getDataObject();
		assertEquals("text <p>Hello <b>rich</b> text</p>", doc.getDocument().getMIMEEntity("Body").getContentType() + " " + doc.getDocument().getMIMEEntity("Body").getContentAsText());
		Object body = f.context.getApplication().createValueBinding("#{document1.Body}").getValue(f.context);
		assertEquals("<p>Hello <b>rich</b> text</p>", ((DominoRichTextItem)body).getHTML());
	}

	@Test
	public void readOnlyDocumentIsNotSavedAndMissingIdIsAnError() throws Exception {
		Database db = NotesFactory.createSession().getDatabase("", tmp.newFolder("docs.nsf").getPath());
		Document d = db.createDocument();
		d.replaceItemValue("Subject", "orig");
		d.save();
		DominoDocumentData data = page(db, "openDocument", d.getUniversalID());
		assertTrue(data.isReadonly());
		f.context.getApplication().createValueBinding("#{document1.Subject}").setValue(f.context, "changed");
		assertFalse(data.save(f.context, false));
		assertEquals("orig", db.getDocumentByUNID(d.getUniversalID()).getItemValueString("Subject"));
		f.context.release();
		try {
			page(db, "openDocument", "9999").getDataObject();
			fail();
		} catch(FacesExceptionEx ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("open"));
		}
	}
}
