/*
 * Checks that a rendered page's head references its database's client script library and a
 * WebContent file, and that both URLs then serve the stored bytes. start writes the page with
 * LauncherProcess.database and adds two hand-written design notes beside it in the same properties
 * layout. Only then does it launch the server that both tests share.
 */
package com.ibm.domino.xsp.module.nsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

/*
 * Pages using the design elements of their database (script libraries), served by the launcher
 * as a browser requests them.
 */
public class ApplicationPagesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static LauncherProcess server;

	@BeforeClass
	public static void start() throws Exception {
		File db = LauncherProcess.database(tmp.getRoot(), "lib.nsf", new String[] { "title=Libraries" }, "Lib.xsp");
		// A client script library titled "cl" (design flags "h")
		FileWriter w = new FileWriter(new File(db, "notes/800.properties"));
		// Note file names are hex note ids; database gave the page 400, so 800 and 804 leave it
		// untouched. Type 1280 items hold text, and the type 0 $FileData holds the Base64 of the
		// library's source.
		w.write("$class=32\n$unid=00000000000000000000000000000800\nitem.0.name=$TITLE\nitem.0.type=1280\nitem.0.count=1\nitem.0.v.0=cl\n"
				+ "item.1.name=$Flags\nitem.1.type=1280\nitem.1.count=1\nitem.1.v.0=h\nitem.2.name=$FileData\nitem.2.type=0\nitem.2.data="
				+ Base64.getEncoder().encodeToString("var cl = 1;".getBytes("UTF-8")) + "\n");
		w.close();
		// A file of the WebContent folder, stored under its folder's name
		w = new FileWriter(new File(db, "notes/804.properties"));
		w.write("$class=32\n$unid=00000000000000000000000000000804\nitem.0.name=$TITLE\nitem.0.type=1280\nitem.0.count=1\nitem.0.v.0=WebContent/w.js\n"
				+ "item.1.name=$Flags\nitem.1.type=1280\nitem.1.count=1\nitem.1.v.0=g~\nitem.2.name=$FileData\nitem.2.type=0\nitem.2.data="
				+ Base64.getEncoder().encodeToString("var w = 2;".getBytes("UTF-8")) + "\n");
		w.close();
		server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void clientScriptLibraryInTheHeadIsServed() throws Exception {
		// Searching only after the first dojo.js skips the Dojo script tags, so the first match is
		// the page's own library. A page without dojo.js would make substring(-1) throw.
		String[] r = server.get("/lib.nsf/Lib.xsp");
		Matcher m = Pattern.compile("<script type=\"text/javascript\" src=\"([^\"]*)\"></script>").matcher(r[1].substring(r[1].indexOf("dojo.js")));
		assertTrue(r[1], m.find());
		assertEquals("/lib.nsf/cl", m.group(1));
		r = server.get(m.group(1));
		assertEquals(r[1], "200", r[0]);
		assertEquals("var cl = 1;", r[1]);
	}

	@Test
	public void webContentFileInTheHeadIsServed() throws Exception {
		String[] r = server.get("/lib.nsf/Lib.xsp");
		assertTrue(r[1], r[1].contains("<script type=\"text/javascript\" src=\"/lib.nsf/w.js\"></script>"));
		// The file is fetched without its WebContent/ prefix, as the page links it.
		r = server.get("/lib.nsf/w.js");
		assertEquals(r[1], "200", r[0]);
		assertEquals("var w = 2;", r[1]);
	}
}
