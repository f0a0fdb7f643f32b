/*
 * Drives Controls.xsp and Dirty.xsp through the server: each test GETs a page, then posts its
 * hidden fields back with postTo or form, firing a named event handler. It then checks the markup
 * or the note files on disk. One server over c.nsf serves all tests, so documents saved by one
 * test stay in the folder for the next.
 */
package com.ibm.domino.xsp.module.nsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

/*
 * The controls of pages served by the launcher, as a browser requests them: the GET, then the
 * POST of the form's fields.
 */
public class ControlPagesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static LauncherProcess server;

	@BeforeClass
	public static void start() throws Exception {
		LauncherProcess.database(tmp.getRoot(), "c.nsf", new String[] { "title=Controls" }, "Controls.xsp", "Dirty.xsp");
		server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static String[] post(String html, String... fields) throws Exception {
		return postTo("/c.nsf/Controls.xsp", html, fields);
	}

	/**
	 * Every post here fires view:form1:eh of form view:form1; fields follow as name/value pairs,
	 * and a name may repeat.
	 */
	private static String[] postTo(String page, String html, String... fields) throws Exception {
		return server.post(page, LauncherProcess.form(html, "view:form1", "view:form1:eh", fields));
	}

	@Test
	public void requiredFieldShowsItsOwnMessage() throws Exception {
		String[] r = post(server.get("/c.nsf/Controls.xsp")[1], "view:form1:req", "");
		assertTrue(r[1], r[1].contains("<span id=\"view:form1:m\">Req needed</span>"));
		assertTrue(r[1], r[1].contains("<li>\tReq needed </li>"));
	}

	@Test
	public void checkboxGroupAndListBoxStoreTheirValuesInADocument() throws Exception {
		// colors is posted twice, so the output joins red|blue; the last token of the out span is
		// the new document's id in hex.
		String[] r = post(server.get("/c.nsf/Controls.xsp")[1], "view:form1:req", "x", "view:form1:colors", "red", "view:form1:colors", "blue",
				"view:form1:sizes", "M");
		assertEquals(r[1], "200", r[0]);
		assertTrue(r[1], r[1].matches("(?s).*<span id=\"view:form1:out\">red\\|blue M [0-9A-F]+</span>.*"));
		assertTrue(r[1], r[1].contains("<option value=\"M\" selected=\"selected\">M</option>"));
	}

	@Test
	public void selectControlsOfADocumentOpenedForReadingTakeNoPostedValue() throws Exception {
		String[] r = post(server.get("/c.nsf/Controls.xsp")[1], "view:form1:req", "x", "view:form1:colors", "red", "view:form1:sizes", "M");
		Properties note = new Properties();
		// Cuts the hex id from "red M <id>" and lowercases it to name the note's file, then reads
		// the $unid of that saved document.
		note.load(new FileInputStream(new File(tmp.getRoot(), "c.nsf/notes/" + r[1].replaceAll("(?s).*<span id=\"view:form1:out\">\\S+ \\S+ (\\w+)</span>.*", "$1").toLowerCase() + ".properties")));
		String page = "/c.nsf/Controls.xsp?action=openDocument&documentId=" + note.getProperty("$unid");
		r = postTo(page, server.get(page)[1], "view:form1:colors", "green", "view:form1:sizes", "L");
		assertTrue(r[1], r[1].contains("<span id=\"view:form1:out\">red M "));
	}

	@Test
	public void leavingAModifiedPageSavesItsDocument() throws Exception {
		String html = server.get("/c.nsf/Dirty.xsp")[1];
		assertTrue(html, html.contains("XSP.attachDirtyListener(\"view:form1:subject\")"));
		String[] r = server.post("/c.nsf/Dirty.xsp", LauncherProcess.form(html, "view:form1", "view:form1:saveActionEventHandler",
				"$$xspsubmitvalue", "", "view:form1:subject", "left unsaved"));
		assertEquals(r[1], "200", r[0]);
		String saved = "";
		// Reading each note as ISO-8859-1 maps every byte to a character, so no file fails to
		// decode; properties lines are name=value, hence the leading = in the search.
		for (File f : new File(tmp.getRoot(), "c.nsf/notes").listFiles()) {
			saved += new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1");
		}
		assertTrue(saved, saved.contains("=left unsaved"));
	}
}
