package com.ibm.xsp.model.domino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

/*
 * The page xsp.Upload served by the launcher: a file uploaded into a new document's MIME item is
 * saved with it and listed by the download control of the document reopened by its id; the links
 * carry the module's prefix and return the file.
 */
public class AttachmentPageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uploadedFileIsListedOnTheReopenedDocument() throws Exception {
		// The database holds a title and the page Upload.xsp; it is built in the temporary root
		// before the launcher starts, so the server finds it there.
		LauncherProcess.database(tmp.getRoot(), "t.nsf", new String[] { "title=T" }, "Upload.xsp");
		LauncherProcess server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"));
		try {
			String[] r = server.get("/t.nsf/Upload.xsp");
			// The response body is the failure message, so a failing status shows the page that
			// came back.
			assertEquals(r[1], "200", r[0]);
			// The upload posts the form fields read from the first response, so it has to follow
			// that get.
			r = server.upload("/t.nsf/Upload.xsp", "view:form1:upload", "hello.txt", "Hello, world",
					LauncherProcess.form(r[1], "view:form1", "view:form1:saveHandler"));
			// The saved document's universal id is read from the page; both later requests are
			// built from it.
			Matcher unid = Pattern.compile("<span id=\"view:form1:unid\">(\\w+)</span>").matcher(r[1]);
			assertTrue(r[1], unid.find());
			// the saved upload is still the file persisted in the session, under the module's prefix
			assertEquals("Hello, world", server.get(link(r[1], "/t.nsf/xsp/.ibmmodres/persistence/DominoDoc-NEW_"))[1]);
			// the document opened by its id, as another browser opens it, lists the attachment of its item
			r = server.get("/t.nsf/Upload.xsp?action=openDocument&documentId=" + unid.group(1), "Cookie", "");
			// After reopening, the link names the database, the document id and the Body item
			// instead of the session's persistence prefix.
			String link = link(r[1], "/t.nsf/xsp/.ibmmodres/domino/OpenAttachment/t.nsf/" + unid.group(1) + "/Body/");
			assertEquals("Hello, world", server.get(link, "Cookie", "")[1]);
		} finally {
			// The launcher is stopped in the finally block, so a failed assertion does not leave
			// its process running.
			server.stop();
		}
	}

	/** The link of the download control to hello.txt, starting with prefix. */
	private static String link(String html, String prefix) {
		// The prefix is quoted, so its dots and slashes match literally.
		Matcher m = Pattern.compile("<a href=\"(" + Pattern.quote(prefix) + "[^\"]*)\">hello.txt</a>").matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}
}
