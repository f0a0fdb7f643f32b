package com.ibm.domino.xsp.module.nsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ibm.designer.runtime.domino.adapter.LauncherProcess.form;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesFactory;
import lotus.domino.RichTextItem;
import lotus.domino.Stream;
import lotus.domino.ViewEntryCollection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

/*
 * Pages of a database served by the launcher through NSFService, as a browser requests them: the
 * GET, then the POST of the form's fields.
 */
public class PageRequestsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static LauncherProcess server;
	private static String memoId, memoUnid;

	@BeforeClass
	public static void start() throws Exception {
		// byCat categorizes Food documents by Cat and lists Subject, which the header can resort
		// both ways. memos lists the Memo documents.
		File db = LauncherProcess.database(tmp.getRoot(), "t.nsf", new String[] { "title=Tests", "view.0.name=byCat", "view.0.form=Food",
				"view.0.col.0.item=Cat", "view.0.col.0.sort=asc", "view.0.col.0.category=true",
				"view.0.col.1.item=Subject", "view.0.col.1.sort=asc", "view.0.col.1.resort=asc,desc",
				"view.1.name=memos", "view.1.form=Memo", "view.1.col.0.item=Subject", "view.1.col.0.sort=asc" },
				"Memo.xsp", "View.xsp", "Typeahead.xsp", "Rows.xsp", "Doc.xsp");
		Database d = NotesFactory.createSession().getDatabase("", db.getPath());
		Document memo = d.createDocument();
		memo.replaceItemValue("Form", "Memo");
		memo.replaceItemValue("Subject", "filed");
		((RichTextItem)memo.createRichTextItem("Body")).embedObject(EmbeddedObject.EMBED_ATTACHMENT, null, tmp.newFile().getPath(), "a.txt");
		memo.save();
		memoId = memo.getNoteID();
		memoUnid = memo.getUniversalID();
		// The documents are saved out of order, so the sorted rows show the view's sorting: fruit
		// apple fig pear, veg kale leek.
		String[][] docs = { { "fruit", "pear" }, { "fruit", "apple" }, { "veg", "leek" }, { "veg", "kale" }, { "fruit", "fig" } };
		for(String[] s: docs) {
			Document doc = d.createDocument();
			doc.replaceItemValue("Form", "Food");
			doc.replaceItemValue("Cat", s[0]);
			doc.replaceItemValue("Subject", s[1]);
			doc.save();
		}
		db = LauncherProcess.database(tmp.getRoot(), "a.nsf", new String[] { "title=Actions", "view.0.name=notes", "view.0.form=Note",
				"view.0.col.0.item=Subject", "view.0.col.0.sort=asc" }, "Actions.xsp");
		d = NotesFactory.createSession().getDatabase("", db.getPath());
		for(String s: new String[] { "one", "two" }) {
			Document doc = d.createDocument();
			doc.replaceItemValue("Form", "Note");
			doc.replaceItemValue("Subject", s);
			doc.save();
		}
		// This database has no pages, only a view. It plays the router's mail.box that the mail
		// action writes into.
		LauncherProcess.database(tmp.getRoot(), "mail.box", new String[] { "view.0.name=all", "view.0.col.0.item=Subject" });
		server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void documentPageCreatesSavesByScriptAndOpensItsDocument() throws Exception {
		String[] r = server.get("/t.nsf/Memo.xsp");
		assertEquals(r[1], "200", r[0]);
		// the request's context, the view's scope and the database of the request in a page script
		assertTrue(r[1], r[1].contains("<span id=\"view:form1:info\">/t.nsf/Memo.xsp 1 Tests "));
		// the form of the upload control sends multipart data
		assertTrue(r[1], r[1].contains("<form id=\"view:form2\" method=\"post\" action=\"/t.nsf/Memo.xsp\" enctype=\"multipart/form-data\">"));
		assertTrue(r[1], r[1].contains("<form id=\"view:form1\" method=\"post\" action=\"/t.nsf/Memo.xsp\">"));
		// the button's script action gives a boolean: the document is saved (its rich text as MIME,
		// a script array as a list of values) and the page comes back
		r = server.post("/t.nsf/Memo.xsp", form(r[1], "view:form1", "view:form1:eh", "view:form1:subject", "Hello",
				"view:form1:body_h", "<p>Hello <b>rich</b> text</p>"));
		assertEquals(r[1], "200", r[0]);
		// The count goes from 1 to 2 in the same view scope. The captured word is the new
		// document's note id.
		Matcher m = Pattern.compile("<span id=\"view:form1:info\">/t.nsf/Memo.xsp 2 Tests (\\w+) true</span>").matcher(r[1]);
		assertTrue(r[1], m.find());
		assertTrue(r[1], r[1].contains("<span id=\"view:form1:tags\">a|b</span>"));
		r = server.get("/t.nsf/Memo.xsp?action=editDocument&documentId="+m.group(1));
		assertTrue(r[1], r[1].contains("<input type=\"text\" value=\"Hello\" id=\"view:form1:subject\" name=\"view:form1:subject\" />"));
		assertTrue(r[1], r[1].contains("dojoType=\"ibm.xsp.widget.layout.xspCKEditor\">&lt;p&gt;Hello &lt;b&gt;rich&lt;/b&gt; text&lt;/p&gt;</textarea>"));
		// opened for reading, the document cannot be edited: its fields are read-only and take no
		// posted value; a missing document is an error
		String read = "/t.nsf/Memo.xsp?action=openDocument&documentId="+m.group(1);
		r = server.get(read);
		assertTrue(r[1], r[1].contains(" "+m.group(1)+" false</span>"));
		// An empty submit id posts the form without firing any event.
		r = server.post(read, form(r[1], "view:form1", "", "view:form1:subject", "Changed"));
		assertTrue(r[1], r[1].contains("<input type=\"text\" value=\"Hello\" id=\"view:form1:subject\" name=\"view:form1:subject\" readonly=\"readonly\" />"));
		// 9999 names no note in the database.
		r = server.get("/t.nsf/Memo.xsp?action=openDocument&documentId=9999");
		assertEquals("500", r[0]);
		assertTrue(r[1], r[1].contains("Could not open the document"));
		// the virtual page of a document (a view column's link) opens it in the page its form names
		String open = "/t.nsf/$$OpenDominoDocument.xsp?documentId="+memoUnid+"&action=editDocument";
		r = server.get(open);
		assertTrue(r[1], r[1].contains("<span id=\"view:form1:info\">/t.nsf/$$OpenDominoDocument.xsp 1 Tests "+memoId+" true</span>"));
		// a partial refresh names the resources its controls need in its update header
		r = server.post(open, form(r[1], "view:form1", "", "$$ajaxid", "view:form1"));
		assertTrue(r[1], r[1].matches("(?s).*<!-- XSP_UPDATE_HEADER_START -->.*xspCKEditor.*<!-- XSP_UPDATE_HEADER_END -->.*"));
	}

	@Test
	public void documentPageOfAnExistingDocumentSavesDeletesAttachmentsOpensAndPublishes() throws Exception {
		String page = "/t.nsf/Doc.xsp?id="+memoId;
		String html = server.get(page)[1];
		// the form posts back to the page's URL, whose parameter names the document
		assertTrue(html, html.contains("<form id=\"view:form1\" method=\"post\" action=\"/t.nsf/Doc.xsp?id="+memoId+"\">"));
		assertTrue(html, html.contains("<table id=\"view:form1:files\"><tbody><tr><td><a href=\"/t.nsf/xsp/.ibmmodres/domino/OpenAttachment/t.nsf/"+memoUnid+"/Body/a.txt\">a.txt</a></td></tr></tbody></table>"));
		// the client actions of the save button and of the view column (for its row)
		assertTrue(html, html.contains("function view_form1_saveEh_clientSide_onclick(thisEvent) {\nXSP.publishEvent(\"count\",3,\"number\")\n"));
		// The row index is captured rather than assumed, and the attachEvent below must use the
		// same index.
		Matcher row = Pattern.compile("function view_form1_vp_(\\d)_publishEh_clientSide_onclick\\(thisEvent\\) \\{\nXSP.publishEvent\\(\"subject\",\"filed\",null\\)").matcher(html);
		assertTrue(html, row.find());
		assertTrue(html, html.contains("XSP.attachEvent(\"view:form1:vp:"+row.group(1)+":publishEh\", \"view:form1:vp:"+row.group(1)+":_internalViewText\", \"onclick\", view_form1_vp_"+row.group(1)+"_publishEh_clientSide_onclick, false, 2);"));
		// save="true" saves the document that the page's URL names, not a new one
		server.post(page, form(html, "view:form1", "view:form1:saveEh", "view:form1:subject", "renamed"));
		assertTrue(server.get(page)[1].contains("<input type=\"text\" value=\"renamed\" id=\"view:form1:subject\""));
		// the attachments of the row's rich text item are deleted, then the document saved
		String[] r = server.post(page, form(html, "view:form1", "view:form1:items:0:deleteEh"));
		assertTrue(r[1], r[1].contains("<table id=\"view:form1:files\"><tbody></tbody></table>"));
		assertTrue(server.get(page)[1].contains("<table id=\"view:form1:files\"><tbody></tbody></table>"));
		// the page opened by an action is the browser's next request
		r = server.post(page, form(html, "view:form1", "view:form1:openEh"));
		assertEquals("302", r[0]);
		// Redirects are not followed, so the 302's Location is read directly.
		assertEquals("/t.nsf/Memo.xsp?action=openDocument&documentId="+memoId, r[3]);
		// in a widget frame (no redirects) it answers this request
		String frame = page+"&xspRunningContext=iWidget&xspComponentId=_IWID_&xspProxyMode=proxy&xspProxyUrl=/p/";
		html = server.get(frame)[1];
		// its form posts through the proxy
		String proxy = "/p/http/"+server.base.substring("http://".length());
		assertTrue(html, html.contains(" action=\""+proxy+"/t.nsf/Doc.xsp?id="+memoId+"&amp;xspRunningContext=iWidget&amp;xspComponentId=_IWID_&amp;xspProxyMode=proxy&amp;xspProxyUrl=/p/\">"));
		r = server.post(frame, form(html, "view:form1", "view:form1:openEh"));
		assertTrue(r[1], r[1].contains(" action=\""+proxy+"/t.nsf/Memo.xsp?action=openDocument&amp;documentId="+memoId+"\">"));
		assertTrue(r[1], r[1].contains(" "+memoId+" false</span>"));
	}

	/** The subjects of the rows and the categories (with their twisties' state) of a rendered view panel. */
	private static String rows(String html) {
		StringBuilder b = new StringBuilder();
		// Group 3 is a row's text and groups 1 and 2 a category twistie. A category whose button
		// reads Expand is collapsed and shows as "[veg+]".
		Matcher m = Pattern.compile("<button[^>]* title=\"(Collapse|Expand) (\\w+)\"|_internalViewText\">(\\w+)<").matcher(html);
		while(m.find()) {
			b.append(m.group(3)!=null ? m.group(3)+" " : "["+m.group(2)+(m.group(1).equals("Expand") ? "+] " : "] "));
		}
		return b.toString().trim();
	}

	@Test
	public void viewPanelPagesItsViewAndCarriesTheScriptsOfItsControls() throws Exception {
		String html = server.get("/t.nsf/View.xsp")[1];
		assertEquals("[fruit] apple fig", rows(html));
		// the scripts the controls add while they are rendered, after the markup
		int scripts = html.indexOf("XSP.attachEvent(\"view:form1:vp:pager__next\", \"view:form1:vp:pager__next__lnk\", \"onclick\"");
		assertTrue(html, scripts>html.indexOf(">fig</span>") && html.indexOf(">fig</span>")>0);
		assertTrue(html, html.contains("XSP.attachEvent(\"view:form1:vp:0:colCat__shrink:1\", \"view:form1:vp:0:colCat__shrink:1button\", \"onclick\""));
		Matcher sort = Pattern.compile("XSP.attachEvent\\(\"([^\"]+)\", \"view:form1:vp:__internal_header_title_id\", \"onclick\"").matcher(html);
		assertTrue(html, sort.find());
		// the pager's next link refreshes the view panel only
		String[] r = server.post("/t.nsf/View.xsp", form(html, "view:form1", "view:form1:vp:pager__next", "$$ajaxid", "view:form1:vp"));
		// The answer of a partial refresh starts with the refreshed panel and has no form around
		// it.
		assertTrue(r[1], r[1].startsWith("<table role=\"presentation\" id=\"view:form1:vp_OUTER_TABLE\""));
		// The first page ended after fig, so the next page starts with pear and goes on into veg.
		assertEquals("pear [veg] kale", rows(r[1]));
		assertTrue(r[1], r[1].contains("<!-- XSP_UPDATE_SCRIPT_START -->") && !r[1].contains("<form"));
		// the twistie of a category collapses it
		html = server.get("/t.nsf/View.xsp")[1];
		// With fruit collapsed, its rows leave the page and veg begins on it.
		assertEquals("[fruit+] [veg] kale", rows(server.post("/t.nsf/View.xsp", form(html, "view:form1", "view:form1:vp:0:colCat__shrink:1"))[1]));
		// the header resorts the column: ascending, then descending
		html = server.get("/t.nsf/View.xsp")[1];
		// Both posts send the fields of the same GET. The second click's descending order shows
		// that the first click's sort was kept in the view.
		server.post("/t.nsf/View.xsp", form(html, "view:form1", sort.group(1)));
		assertEquals("[fruit] pear fig", rows(server.post("/t.nsf/View.xsp", form(html, "view:form1", sort.group(1)))[1]));
	}

	@Test
	public void viewDataSourceReadsTheKeysOfTheRequest() throws Exception {
		// categoryFilter and keys give only the rows under veg; startKeys starts at the veg
		// category and shows its header too.
		assertEquals("kale leek", rows(server.get("/t.nsf/View.xsp?categoryFilter=veg")[1]));
		assertEquals("kale leek", rows(server.get("/t.nsf/View.xsp?keys=veg")[1]));
		assertEquals("[veg] kale leek", rows(server.get("/t.nsf/View.xsp?startKeys=veg")[1]));
	}

	@Test
	public void functionsLookUpTheViewsOfTheDatabase() throws Exception {
		assertTrue(server.get("/t.nsf/View.xsp")[1].contains("<span id=\"view:form1:lookup\">Tests: fruit,fruit,fruit,veg,veg | kale,leek | apple,fig,pear | Joe Doe/Acme</span>"));
	}

	@Test
	public void simpleActionsSaveDeleteAndMail() throws Exception {
		// a view panel without rows shows a page of rows
		String html = server.get("/a.nsf/Actions.xsp")[1];
		assertEquals("one two", rows(html));
		assertTrue(html, html.contains("function view_form1_deleteEh_confirm(thisEvent) {\n\tif(!XSP.isViewPanelRowSelected(\"view:form1:vp\", \"_colcbox\")){\n\t\tXSP.alert(\"Please select one or more documents to delete.\");\n\t\treturn false;\n\t}\n\tif (!XSP.confirm(\"Delete them?\")){"));
		assertTrue(html, html.contains("XSP.addQuerySubmitListener(\"view:form1\", view_form1_deleteEh_confirm, \"view:form1:deleteEh\", \"view_form1_deleteEh_confirm\");"));
		// the saved document is listed in the answer of the same request
		assertEquals("one three two", rows(server.post("/a.nsf/Actions.xsp", form(html, "view:form1", "view:form1:saveEh", "view:form1:subject", "three"))[1]));
		// the dirty save saves the document and ends the request
		String[] r = server.post("/a.nsf/Actions.xsp", form(html, "view:form1", "view:form1:dirtyEh", "view:form1:subject", "four"));
		assertEquals("200", r[0]);
		// The dirty save ends the request with an empty body.
		assertEquals("", r[1]);
		html = server.get("/a.nsf/Actions.xsp")[1];
		assertEquals("four one two", rows(html));
		// the selected row is deleted
		Matcher first = Pattern.compile("name=\"view:form1:vp:0:_colcbox\" value=\"(\\w+)\"").matcher(html);
		assertTrue(html, first.find());
		assertEquals("one two", rows(server.post("/a.nsf/Actions.xsp", form(html, "view:form1", "view:form1:deleteEh", "view:form1:vp:0:_colcbox", first.group(1)))[1]));
		// the mail is built as MIME in the application's database and handed to the router's mail.box
		server.post("/a.nsf/Actions.xsp", form(html, "view:form1", "view:form1:mailEh"));
		ViewEntryCollection mails = NotesFactory.createSession().getDatabase("", new File(tmp.getRoot(), "mail.box").getPath()).getView("all").getAllEntries();
		assertEquals(1, mails.getCount());
		Document mail = mails.getFirstEntry().getDocument();
		assertEquals("joe@example.com Hello", mail.getItemValueString("SendTo")+" "+mail.getItemValueString("Subject"));
		assertEquals("multipart/related [multipart/alternative [text/plain;charset=UTF-8 caf\u00e9 = coffee, text/html;charset=UTF-8 <p>rich <b>text</b></p>]]",
				tree(mail.getMIMEEntity("Body")));
		// the text parts are stored quoted-printable
		Stream raw = NotesFactory.createSession().createStream();
		// The first child of the first child is the text/plain part. Reading it without decoding
		// gives its stored form: é is UTF-8 C3 A9, hence "=C3=A9", and "=" becomes "=3D".
		mail.getMIMEEntity("Body").getFirstChildEntity().getFirstChildEntity().getContentAsText(raw, false);
		raw.setPosition(0);
		assertEquals("caf=C3=A9 =3D coffee", raw.readText());
	}

	/** The entity's content type and text, then its children in brackets. */
	private static String tree(MIMEEntity e) throws Exception {
		// Only the first Content-Type value is kept. A multipart entity has empty text, hence
		// "multipart/related [" with a space before the bracket.
		String s = e.getHeaders().replaceAll("(?s)Content-Type: (\\S+).*", "$1") + " " + e.getContentAsText();
		String sep = "[";
		for (MIMEEntity c = e.getFirstChildEntity(); c != null; c = c.getNextSibling()) {
			s += sep + tree(c);
			sep = ", ";
		}
		// An entity with no children gets no brackets.
		return sep.equals("[") ? s : s + "]";
	}

	@Test
	public void typeAheadAnswersItsListAsXml() throws Exception {
		String[] r = server.get("/t.nsf/Typeahead.xsp?$$ajaxid=view:form1:ta&$$ajaxmode=typeahead&$$value=Pa");
		assertEquals("<ul><li><pre>Paris</pre></li></ul>", r[1]);
		assertTrue(r[2], r[2].startsWith("text/xml"));
	}

	@Test
	public void getMakesANewViewAndPostbackRestoresItsInstance() throws Exception {
		// A second launcher over the same databases, on its own port, keeping views in files.
		LauncherProcess files = new LauncherProcess(tmp.getRoot(), tmp.newFile("files.log"), "xsp.persistence.mode=file");
		try {
			String first = files.get("/t.nsf/Rows.xsp")[1];
			// a repeat writes its first rows; the button of a row fires its event handler in that row
			assertTrue(first, first.replaceAll("<button[^>]*></button>", "").contains("<span id=\"view:form1:repeat\"><span id=\"view:form1:repeat:0:item\">a</span>"
					+ "<span id=\"view:form1:repeat:1:item\">b</span><span id=\"view:form1:repeat:2:item\">c</span></span>"));
			Matcher eh = Pattern.compile("XSP.attachEvent\\(\"([^\"]+)\", \"view:form1:repeat:1:btn\"").matcher(first);
			assertTrue(first, eh.find());
			String[] r = files.post("/t.nsf/Rows.xsp", form(first, "view:form1", eh.group(1)));
			assertTrue(r[1], r[1].contains("<span id=\"view:form1:picked\">b</span>"));
			// This form is posted twice. The second post gives row 4, as the restored view
			// instance keeps its own page position.
			String[] next = form(first, "view:form1", "view:form1:list:pager__Next");
			r = files.post("/t.nsf/Rows.xsp", next);
			assertTrue(r[1], r[1].contains("<span id=\"view:form1:list:2:letter\">c</span>"));
			// a backend date-time of the view scope is saved with the view (its serializable adapter) and restored
			Matcher kept = Pattern.compile("<span id=\"view:form1:kept\">[^<]+</span>").matcher(first);
			assertTrue(first, kept.find());
			assertTrue(r[1], r[1].contains(kept.group()));
			// a GET in the same session: a new view of the page, reading its URL parameters
			String other = files.get("/t.nsf/Rows.xsp?letters=xyz")[1];
			assertTrue(other, other.contains("<span id=\"view:form1:list:0:letter\">x</span>"));
			// The GET makes a new view, with its own $$viewid.
			assertFalse(LauncherProcess.field(other, "$$viewid").equals(LauncherProcess.field(first, "$$viewid")));
			// the first instance goes on from its own page
			r = files.post("/t.nsf/Rows.xsp", next);
			assertTrue(r[1], r[1].contains("<span id=\"view:form1:list:4:letter\">e</span>"));
		} finally {
			files.stop();
		}
	}

	@Test
	public void datesShowInTheZoneTheBrowserSends() throws Exception {
		// The server's zone is fixed at UTC, so the first page shows midnight as 00:00 and asks
		// the browser for its zone via xspTimeZone.
		LauncherProcess zones = new LauncherProcess(tmp.getRoot(), tmp.newFile("zones.log"), "xsp.user.timezone=true", "user.timezone=UTC");
		try {
			String first = zones.get("/t.nsf/Rows.xsp")[1];
			assertTrue(first, first.contains("<span id=\"view:form1:when\">00:00</span>") && first.contains("xspTimeZone="));
			// The Cookie header replaces the session cookie for this request. An offset of 120
			// shows 00:00 as 02:00, and the page no longer asks for the zone.
			String r = zones.get("/t.nsf/Rows.xsp", "Cookie", "xspTimeZone=120")[1];
			assertTrue(r, r.contains("<span id=\"view:form1:when\">02:00</span>") && !r.contains("xspTimeZone="));
		} finally {
			zones.stop();
		}
	}
}
