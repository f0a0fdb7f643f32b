package com.ibm.xsp.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.Stream;
import lotus.domino.ViewEntryCollection;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.xsp.renderkit.FacesTestContext;

/*
 * The send mail simple action of a page: the message built as MIME in the application's database
 * and handed to the router's mail.box.
 */
public class SendMailActionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FacesTestContext f;
	private String data;

	@After
	public void release() {
		f.context.release();
		if (data == null) System.clearProperty("lotus.domino.data"); else System.setProperty("lotus.domino.data", data);
	}

	@Test
	public void mailReachesTheMailBox() throws Exception {
		data = System.getProperty("lotus.domino.data");
		System.setProperty("lotus.domino.data", tmp.getRoot().getPath());
		Writer w = new FileWriter(new File(tmp.newFolder("mail.box"), "database.properties"));
		w.write("view.0.name=all\nview.0.col.0.item=Subject\n");
		w.close();
		tmp.newFolder("app.nsf");
		Session session = NotesFactory.createSession();
		Database db = session.getDatabase("", "app.nsf");
		f = new FacesTestContext();
		f.context.getExternalContext().getRequestMap().put("session", session);
		f.context.getExternalContext().getRequestMap().put("database", db);
		f.build();
		SendMailAction a = new SendMailAction();
		a.setTo("joe@example.com");
		a.setSubject("Hello");
		a.setBodyPlain("caf\u00e9 = coffee");
		a.setBodyHtml("<p>rich <b>text</b></p>");
		a.invoke(f.context, null);

		ViewEntryCollection mails = session.getDatabase("", "mail.box").getView("all").getAllEntries();
		assertEquals(1, mails.getCount());
		Document mail = mails.getFirstEntry().getDocument();
		assertEquals("joe@example.com", mail.getItemValueString("SendTo"));
		assertEquals("Hello", mail.getItemValueString("Subject"));
		assertEquals("multipart/related [multipart/alternative [text/plain;charset=UTF-8 caf\u00e9 = coffee, text/html;charset=UTF-8 <p>rich <b>text</b></p>]]",
				tree(mail.getMIMEEntity("Body")));
		// the text parts are stored quoted-printable
		Stream raw = session.createStream();
		mail.getMIMEEntity("Body").getFirstChildEntity().getFirstChildEntity().getContentAsText(raw, false);
		raw.setPosition(0);
		assertEquals("caf=C3=A9 =3D coffee", raw.readText());
	}

	/** The entity's content type and text, then its children in brackets. */
	private static String tree(MIMEEntity e) throws Exception {
		String s = e.getHeaders().replaceAll("(?s)Content-Type: (\\S+).*", "$1") + " " + e.getContentAsText();
		String sep = "[";
		for (MIMEEntity c = e.getFirstChildEntity(); c != null; c = c.getNextSibling()) {
			s += sep + tree(c);
			sep = ", ";
		}
		return sep.equals("[") ? s : s + "]";
	}
}
