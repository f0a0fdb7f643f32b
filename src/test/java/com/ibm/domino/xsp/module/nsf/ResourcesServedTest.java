/*
 * Builds two databases, on.nsf and off.nsf, with the same two stylesheets and two scripts stored
 * as file notes, differing only in the aggregate flag of their xsp.properties. It also adds a
 * document with an attached file to on.nsf and writes a theme sheet and its image under the server
 * folder, then starts one launcher that all tests share. Each test fetches a page or URL from that
 * launcher. The tests follow every link and script of the page head, check aggregated and separate
 * bodies, conditional requests, hidden WEB-INF files and an attachment download.
 */
package com.ibm.domino.xsp.module.nsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * The resources a served page writes in its head (page xsp.Resources), with and without
 * aggregation, the server's Dojo library and global theme, and the attachments of documents, all
 * requested from the launcher.
 */
public class ResourcesServedTest {

	/**
	 * As a class rule the folder exists before start() runs and is removed only after stop(), so
	 * every database and theme file outlives all the tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test; created once in start() and stopped once in stop().
	 */
	private static LauncherProcess server;

	@BeforeClass
	public static void start() throws Exception {
		File dir = tmp.getRoot();
		// The same notes go into both databases; only the aggregate value differs, true for "on"
		// and false for "off", as name.equals("on") gives.
		for (String name : new String[] { "on", "off" }) {
			// Each note id is distinct, from 0x800 to 0x810 in steps of 4, so each becomes its own
			// properties file.
			File db = LauncherProcess.database(dir, name + ".nsf", new String[] { "title=T" }, "Resources.xsp");
			note(db, 0x800, 32, "$TITLE", "a.css", "$Flags", "g~", "$FileData", ".a{color:red}");
			note(db, 0x804, 32, "$TITLE", "b.css", "$Flags", "g~", "$FileData", ".b{color:blue}");
			note(db, 0x808, 32, "$TITLE", "x.js", "$Flags", "g~", "$FileData", "var x=1;");
			note(db, 0x80c, 32, "$TITLE", "y.js", "$Flags", "g~", "$FileData", "var y=2;");
			// For "on" this writes the value "xsp.resources.aggregate=true", and for "off" it
			// writes "xsp.resources.aggregate=false".
			note(db, 0x810, 32, "$TITLE", "WEB-INF/xsp.properties", "$Flags", "g~", "$FileData", "xsp.resources.aggregate=" + name.equals("on"));
		}
		// A document whose rich text item Body has a file attached
		note(new File(dir, "on.nsf"), 0x900, 1, "Form", "Memo", "Body", "", "$FILE", "hello world.txt");
		// The sheet refers to its image by the relative path img/p.png, which the aggregated test
		// expects to see rebased.
		write(new File(dir, "domino/java/xsp/theme/webstandard/g.css"), ".g{background:url(img/p.png)}");
		write(new File(dir, "domino/java/xsp/theme/webstandard/img/p.png"), "PNG");
		// Created only after every database and theme file is written, since the tests expect it
		// to serve all of them.
		server = new LauncherProcess(dir, tmp.newFile("server.log"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** A note of the class with text items (name/value pairs); $FileData and $FILE hold the bytes of the value. */
	static void note(File db, int id, int noteClass, String... items) throws Exception {
		// The file name is the hex id, so 0x810 becomes notes/810.properties, written as UTF-8.
		PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(db, "notes/" + Integer.toHexString(id) + ".properties")), "UTF-8"));
		w.println("$class=" + noteClass);
		// The unid is the id as 32 upper-case hex digits, zero padded, so 0x900 ends in "0900".
		// attachmentOfDocument formats it the same way to address the document.
		w.println("$unid=" + String.format("%032X", id));
		// Items come in name/value pairs, and a trailing name without a value is dropped by the
		// integer division.
		for (int k = 0; k < items.length / 2; k++) {
			String name = items[2 * k];
			w.println("item." + k + ".name=" + name);
			// $FileData gets only a type and its data line, with no count or text value.
			if (name.equals("$FileData")) {
				w.println("item." + k + ".type=0");
			} else {
				// The type depends only on the name: 1084 for $FILE, 1 for Body and 1280 for any
				// other item.
				w.println("item." + k + ".type=" + (name.equals("$FILE") ? 1084 : name.equals("Body") ? 1 : 1280));
				w.println("item." + k + ".count=1");
				w.println("item." + k + ".v.0=" + items[2 * k + 1]);
			}
			if (name.equals("$FileData") || name.equals("$FILE")) {
				// For $FILE the given value is used only as the text value (the file name), while
				// its bytes are always "Hello, attachment!". attachmentOfDocument asserts this
				// content.
				String bytes = name.equals("$FILE") ? "Hello, attachment!" : items[2 * k + 1];
				w.println("item." + k + ".data=" + Base64.getEncoder().encodeToString(bytes.getBytes("UTF-8")));
			}
		}
		w.close();
	}

	private static void write(File f, String text) throws Exception {
		// Creates the theme folders, such as domino/java/xsp/theme/webstandard/img, before
		// writing.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** The URLs of the links and scripts of a page's head, each asserted to answer 200 with content; their bodies joined. */
	private static String headResources(String page) throws Exception {
		// As the tests use it, the result holds the status at [0], the body at [1] and the content
		// type at [2].
		String[] r = server.get(page);
		// The body is the failure message, so a failing page shows what was served.
		assertEquals(r[1], "200", r[0]);
		// Only the head is scanned, so body links are ignored. A page without </head> makes
		// substring throw.
		Matcher m = Pattern.compile("(?:href|src)=\"([^\"]+)\"").matcher(r[1].substring(0, r[1].indexOf("</head>")));
		StringBuilder all = new StringBuilder();
		List<String> urls = new ArrayList<String>();
		while (m.find()) {
			// Attribute values are HTML escaped, so a.css&amp;b.css must become a.css&b.css before
			// it is requested.
			String url = m.group(1).replace("&amp;", "&");
			urls.add(url);
			String[] res = server.get(url);
			assertEquals(url, "200", res[0]);
			assertTrue(url, res[1].length() > 0);
			// Each entry is the URL, a newline, then the body and a newline, so the assertions can
			// match a URL together with its content.
			all.append(url).append('\n').append(res[1]).append('\n');
		}
		return all.toString();
	}

	@Test
	public void aggregatedApplicationResources() throws Exception {
		String all = headResources("/on.nsf/Resources.xsp");
		// The aggregated URL joins both sheet names with &. Its body is one header comment
		// followed by the two contents with no separator between them.
		assertTrue(all, all.contains("/on.nsf/xsp/.ibmmodres/.css/a.css&b.css\n/* XPages Application CSS */\n.a{color:red}.b{color:blue}"));
		assertTrue(all, all.contains("/on.nsf/xsp/.ibmmodres/.js/x.js&y.js\n/* XPages Application JS */\nvar x=1;var y=2;"));
		// The theme sheet through the minifier, its image rebased onto the server's theme folder
		assertTrue(all, all.contains("/xsp/.ibmxspres/.mini/css/"));
		// The relative img/p.png of g.css is rewritten to an absolute path under /domjava, and
		// that path really serves the image.
		assertTrue(all, all.contains(".g{background:url(/domjava/xsp/theme/webstandard/img/p.png)}"));
		assertEquals("PNG", server.get("/domjava/xsp/theme/webstandard/img/p.png")[1]);

		// A combined request that also names the encoded WEB-INF file returns only a.css.
		String[] r = server.get("/on.nsf/xsp/.ibmmodres/.css/a.css&%2FWEB-INF%2Fxsp.properties");
		assertEquals("/* XPages Application CSS */\n.a{color:red}", r[1]);
		// Naming the private file alone is not found.
		assertEquals("404", server.get("/on.nsf/xsp/.ibmmodres/.css/WEB-INF%2Fxsp.properties")[0]);
	}

	@Test
	public void separateResourcesAndGlobalTheme() throws Exception {
		String all = headResources("/off.nsf/Resources.xsp");
		// Without aggregation each sheet has its own link, and its body comes unchanged with no
		// header comment.
		assertTrue(all, all.contains("/off.nsf/a.css\n.a{color:red}\n/off.nsf/b.css\n.b{color:blue}\n"));
		assertTrue(all, all.contains("/off.nsf/y.js\nvar y=2;\n"));
		// Served directly, the theme sheet keeps its relative image URL.
		assertTrue(all, all.contains("\n/domjava/xsp/theme/webstandard/g.css\n.g{background:url(img/p.png)}\n"));
		assertEquals("text/css", server.get("/domjava/xsp/theme/webstandard/g.css")[2]);
		assertEquals("404", server.get("/domjava/xsp/theme/none.css")[0]);
	}

	@Test
	public void datesAndPrivateFiles() throws Exception {
		// One URL comes from the server's Dojo library and one is a database file, so both sources
		// get the same date handling.
		for (String url : new String[] { "/xsp/.ibmxspres/dojoroot/dojo/dojo.js", "/off.nsf/a.css" }) {
			String modified = lastModified(url);
			// Sending back the server's own Last-Modified gives 304. An older date or an
			// unparsable one such as "yesterday" gives a full 200.
			assertEquals(url, "304", server.get(url, "If-Modified-Since", modified)[0]);
			assertEquals(url, "200", server.get(url, "If-Modified-Since", "Mon, 01 Jan 1990 00:00:00 GMT")[0]);
			assertEquals(url, "200", server.get(url, "If-Modified-Since", "yesterday")[0]);
		}
		// WEB-INF files are refused both directly and through .ibmmodres, while an ordinary file
		// is served through .ibmmodres.
		assertEquals("404", server.get("/off.nsf/WEB-INF/xsp.properties")[0]);
		assertEquals("404", server.get("/off.nsf/xsp/.ibmmodres/WEB-INF/xsp.properties")[0]);
		assertEquals("200", server.get("/off.nsf/xsp/.ibmmodres/a.css")[0]);
	}

	private static String lastModified(String url) throws Exception {
		// A raw connection on server.base is used so the Last-Modified header can be read.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL(server.base + url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		String modified = c.getHeaderField("Last-Modified");
		c.disconnect();
		assertTrue(url, modified != null);
		return modified;
	}

	@Test
	public void attachmentOfDocument() throws Exception {
		// The path names the database, the unid as note() formats it for 0x900, the rich text item
		// Body and the file name with its space percent-encoded.
		String[] r = server.get("/on.nsf/xsp/.ibmmodres/domino/OpenAttachment/on.nsf/" + String.format("%032X", 0x900) + "/Body/hello%20world.txt");
		assertEquals(r[1], "200", r[0]);
		assertEquals("Hello, attachment!", r[1]);
		assertEquals("text/plain", r[2]);
	}
}
