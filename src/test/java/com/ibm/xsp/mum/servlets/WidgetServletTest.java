/*
 * Starts a launcher process over a temporary data folder holding app.nsf, whose single design note
 * is the widget file map.component, and requests the widget servlet. The iWidget rendered for map
 * carries the escaped title, the edit and view modes, the zoom parameter's default, the published
 * event, and an edit URL built on the host given in the server parameter. An unknown widget name
 * yields 404 with the name in the body.
 */
package com.ibm.xsp.mum.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Base64;

import com.ibm.designer.runtime.domino.adapter.LauncherProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * The widget servlet as the server reaches it: a launcher in its own JVM (the host platform is
 * chosen once per JVM) serves app.nsf, whose design holds map.component.
 */
public class WidgetServletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The widget definition stored as the note's file data; the edit mode points at page mapEdit
	 * and the event's payload is the string type.
	 */
	private static final String WIDGET = "<Widget><title>Map &amp; Co</title><page>/map.xsp</page>"
			+ "<modes><WidgetMode><mode>edit</mode><page>mapEdit</page></WidgetMode></modes>"
			+ "<parameters><WidgetParameter><name>zoom</name><defValue>4</defValue></WidgetParameter></parameters>"
			+ "<publishedEvents><WidgetPublishedEvent><name>moved</name><outEvent>true</outEvent><payloadDefName>string</payloadDefName></WidgetPublishedEvent></publishedEvents>"
			+ "</Widget>";

	@Test
	public void servesWidgetDefinition() throws Exception {
		File notes = tmp.newFolder("app.nsf", "notes");
		new FileWriter(new File(notes.getParentFile(), "database.properties")).close();
		FileWriter w = new FileWriter(new File(notes, "100.properties"));
		// The note lists three items: its title, its flags, and the widget XML in Base64 as file
		// data.
		w.write("$class=32\n$unid=0123456789ABCDEF0123456789ABCDEF\nitem.0.name=$TITLE\nitem.0.type=1280\nitem.0.count=1\nitem.0.v.0=map.component\n"
				+ "item.1.name=$Flags\nitem.1.type=1280\nitem.1.count=1\nitem.1.v.0=g~\nitem.2.name=$FileData\nitem.2.type=0\nitem.2.data="
				+ Base64.getEncoder().encodeToString(WIDGET.getBytes("UTF-8")) + "\n");
		w.close();
		LauncherProcess server = new LauncherProcess(tmp.getRoot(), tmp.newFile("server.log"));
		try {
			String base = "/app.nsf/xsp/";
			String[] r = server.get(base + "map.iwidget?pagetype=noform&server=other:81");
			assertEquals(r[1], "200", r[0]);
			String x = r[1];
			assertTrue(x, x.startsWith("<iw:iwidget name=\"map\" id=\"map\"") && x.contains(" title=\"Map &amp; Co\" supportedModes=\"edit view\" mode=\"view\""));
			assertTrue(x, x.contains("<iw:item id=\"zoom\" name=\"zoom\" value=\"4\" />"));
			assertTrue(x, x.contains("<iw:event id=\"moved\" name=\"moved\" eventDescName=\"moved_desc\" published=\"true\"/>"));
			assertTrue(x, x.contains("payloadType=\"text\""));
			// The edit URL takes host and port from server=other:81 and adds .xsp to mapEdit.
			assertTrue(x, x.contains("_xspUrl: \"http://other:81/app.nsf/mapEdit.xsp\""));
			// pagetype=noform keeps the output free of a form element.
			assertFalse(x, x.contains("<form"));

			r = server.get(base + "none.iwidget");
			assertEquals("404", r[0]);
			assertTrue(r[1], r[1].contains("none"));
		} finally {
			server.stop();
		}
	}
}
