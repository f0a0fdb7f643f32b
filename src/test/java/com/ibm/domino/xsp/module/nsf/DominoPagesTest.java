/*
 * Checks @functions and a searched response view on Functions.xsp. start writes d.nsf with a
 * threads view that shows responses sorted by Subject, then saves a Topic document and a response
 * to it through the Notes API. Only after that does it start the server, so both documents are on
 * disk for every request.
 */
package com.ibm.domino.xsp.module.nsf;

import static org.junit.Assert.assertTrue;

import java.io.File;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

/*
 * Document database jobs of a served page (Functions.xsp): @functions on the page's document, a
 * searched view of responses.
 */
public class DominoPagesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static LauncherProcess server;
	private static String topic;

	@BeforeClass
	public static void start() throws Exception {
		File db = LauncherProcess.database(tmp.getRoot(), "d.nsf", new String[] { "title=D", "view.0.name=threads", "view.0.responses=true",
				"view.0.col.0.item=Subject", "view.0.col.0.sort=asc" }, "Functions.xsp");
		Database d = NotesFactory.createSession().getDatabase("", db.getPath());
		Document doc = d.createDocument();
		doc.replaceItemValue("Form", "Topic");
		doc.replaceItemValue("Subject", "question");
		doc.save();
		// Kept for the documentId parameter, which opens the page on this topic.
		topic = doc.getNoteID();
		Document reply = d.createDocument();
		reply.replaceItemValue("Subject", "answer");
		// Made a response before saving, so the reply is stored as a child of the topic.
		reply.makeResponse(doc);
		reply.save();
		server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void functionsReadTheDocumentOfThePage() throws Exception {
		String html = server.get("/d.nsf/Functions.xsp?action=openDocument&documentId="+topic)[1];
		assertTrue(html, html.contains("<span id=\"view:form1:fields\">question|0</span>"));
		// a one-value item's list joins as a script array; @Text formats a number and a script date
		assertTrue(html, html.contains("<span id=\"view:form1:texts\">question|1,234.50|03/05/2024 02:07 PM</span>"));
	}

	@Test
	public void searchedViewListsTheResponsesItFinds() throws Exception {
		String html = server.get("/d.nsf/Functions.xsp?search=answer")[1];
		// The search matches only the reply's subject, so the topic's row must be absent.
		assertTrue(html, html.contains(">answer<") && !html.contains(">question<"));
	}
}
