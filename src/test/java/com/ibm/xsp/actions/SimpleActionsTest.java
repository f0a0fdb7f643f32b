package com.ibm.xsp.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.UIData;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;

import lotus.domino.Database;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.Before;
import org.junit.Test;

import com.ibm.domino.xsp.module.nsf.NSFComponentModule;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.actions.client.ComponentPublishPropertyAction;
import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.actions.client.ComponentPublishViewColumnAction;
import com.ibm.xsp.component.UIViewColumn;
import com.ibm.xsp.component.UIViewPanel;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.model.FileRowData;
import com.ibm.xsp.model.domino.DominoDocumentData;
import com.ibm.xsp.model.domino.DominoViewData;
import com.ibm.xsp.model.domino.wrapped.DominoDocument;
import com.ibm.xsp.renderkit.FacesTestContext;

/**
 * The simple actions on a page of a database module: a document data source, a view panel and a
 * button whose event handler runs them (saving, deleting and mailing through a served page:
 * PageRequestsTest).
 */
public class SimpleActionsTest {

	private Database db;
	private FacesTestContext f;
	private UIComponent button;
	private DominoDocumentData data;
	private UIViewPanel panel;

	@Before
	public void page() throws Exception {
		File nsf = new File(System.getProperty("java.io.tmpdir"), "actions"+System.nanoTime()+"/app.nsf");
		nsf.mkdirs();
		Writer w = new FileWriter(new File(nsf, "database.properties"));
		w.write("view.0.name=all\nview.0.col.0.item=Subject\nview.0.col.0.sort=asc\n");
		w.close();
		Session session = NotesFactory.createSession();
		db = session.getDatabase("", nsf.getPath());
		for(String s: new String[]{"one","two"}) {
			lotus.domino.Document doc = db.createDocument();
			doc.replaceItemValue("Subject", s);
			doc.save();
		}
		NotesContext.initThread(new NotesContext(new NSFComponentModule(null, null, "/app.nsf", nsf.getPath())));
		f = new FacesTestContext();
		f.context.getExternalContext().getRequestMap().put("session", session);
		f.context.getExternalContext().getRequestMap().put("database", db);
		UIComponent form = f.add(null, "com.ibm.xsp.Form", "form1");
		button = f.add(form, "com.ibm.xsp.CommandButton", "btn");
		panel = (UIViewPanel)f.add(form, "com.ibm.xsp.ViewPanel", "vp");
		DominoViewData view = new DominoViewData();
		view.setViewName("all");
		panel.setData(view);
		((UIViewColumn)f.add(panel, "com.ibm.xsp.ViewColumn", "subject")).setColumnName("Subject");
		data = new DominoDocumentData();
		data.setVar("document1");
		data.setAction("newDocument");
		data.setFormName("Memo");
		((UIViewRootEx)f.root).addData(data);
		f.build();
		// the data source publishes its document under its var
		f.context.getExternalContext().getRequestMap().put("document1", data.getDataObject());
	}

	private <T extends MethodBindingEx> T on(T action) {
		action.setComponent(button);
		return action;
	}
	private int documents() throws Exception {
		return db.getView("all").getAllEntries().getCount();
	}

	@Test
	public void openPageNamesPageActionAndDocument() throws Exception {
		OpenPageAction open = on(new OpenPageAction());
		open.setVar("document1");
		open.setName("other");
		open.setTarget("editDocument");
		open.setDocumentId("ABC");
		assertEquals("/other.xsp?action=editDocument&documentId=ABC", open.invoke(f.context, null));
	}

	@Test
	public void deleteAttachmentsRemovesTheNamedFile() throws Exception {
		File file = File.createTempFile("attach", ".txt");
		file.deleteOnExit();
		lotus.domino.Document doc = db.createDocument();
		((lotus.domino.RichTextItem)doc.createRichTextItem("Body")).embedObject(lotus.domino.EmbeddedObject.EMBED_ATTACHMENT, null, file.getPath(), "a.txt");
		doc.save();
		DominoDocumentData opened = new DominoDocumentData();
		opened.setAction("openDocument");
		opened.setDocumentId(doc.getNoteID());
		((UIViewRootEx)f.root).addData(opened);
		DominoDocument document = (DominoDocument)opened.getDataObject();
		assertEquals(1, document.getAttachmentList("Body").size());
		f.context.getExternalContext().getRequestMap().put("body", document.getRichTextItem("Body"));
		DeleteAttachmentsAction delete = on(new DeleteAttachmentsAction());
		delete.setVar("body");
		delete.setNames("a.txt");
		delete.invoke(f.context, null);
		assertEquals(0, document.getAttachmentList("Body").size());
	}

	@Test
	public void fileDownloadListsTheAttachmentsAsLinks() throws Exception {
		File file = File.createTempFile("attach", ".txt");
		file.deleteOnExit();
		lotus.domino.Document doc = db.createDocument();
		((lotus.domino.RichTextItem)doc.createRichTextItem("Body")).embedObject(lotus.domino.EmbeddedObject.EMBED_ATTACHMENT, null, file.getPath(), "a.txt");
		doc.save();
		DominoDocumentData opened = new DominoDocumentData();
		opened.setAction("openDocument");
		opened.setDocumentId(doc.getNoteID());
		((UIViewRootEx)f.root).addData(opened);
		List<FileRowData> files = ((DominoDocument)opened.getDataObject()).getAttachmentList("Body");
		UIData download = (UIData)f.context.getApplication().createComponent("com.ibm.xsp.FileDownload");
		download.setId("files");
		f.root.getChildren().add(download);
		download.setValue(((DominoDocument)opened.getDataObject()).getValue("Body"));
		String href = files.get(0).getHref();
		assertTrue(href.endsWith("/Body/a.txt"));
		assertEquals("<table id=\"view:files\"><tbody><tr><td><a href=\"/db.nsf"+href+"\">a.txt</a></td></tr></tbody></table>", f.render(download));
	}

	@Test
	public void actionsRefuseBadSettings() throws Exception {
		SortColumnAction sort = new SortColumnAction();
		sort.setComponent((UIComponent)panel.getChildren().get(0));
		sort.setColumn("Subject");
		sort.setType("sideways");
		assertEquals("Invalid sort type sideways", error(sort));
		DeleteSelectedDocumentsAction delete = on(new DeleteSelectedDocumentsAction());
		delete.setView("nosuch");
		assertEquals("Unable to find the target view control nosuch", error(delete));
		assertEquals(2, documents());
	}
	private static String error(MethodBindingEx action) {
		try {
			action.invoke(FacesContext.getCurrentInstance(), null);
			return null;
		} catch(EvaluationException e) {
			return e.getMessage();
		}
	}

	@Test
	public void publishPropertyAndViewColumn() throws Exception {
		ComponentPublishPropertyAction property = new ComponentPublishPropertyAction();
		property.setName("count");
		property.setValue(Integer.valueOf(3));
		property.setType("number");
		assertEquals("XSP.publishEvent(\"count\",3,\"number\")", property.invoke(f.context, null));
		ComponentPublishViewColumnAction column = new ComponentPublishViewColumnAction();
		column.setComponent((UIComponent)panel.getChildren().get(0));
		column.setName("subject");
		column.setColumnName("Subject");
		panel.setRowIndex(1);
		assertEquals("XSP.publishEvent(\"subject\",\"two\",null)", column.invoke(f.context, null));
	}
}
