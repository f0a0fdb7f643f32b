/*
 * Loads a widget from an on-disk app.nsf whose one design note, titled map.component|Map, holds
 * the widget XML. It then checks the URL built for a component with preferences, and the property
 * registered for a published event. Parameter values come from the component's preferences when
 * set and from the widget's defaults otherwise, and the whole set goes into the URL as JSON in
 * xspParameters.
 */
package com.ibm.xsp.rcp.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.rcp.propertybroker.service.PropertyBrokerFactory;
import com.ibm.rcp.topology.ComponentData;
import com.ibm.xsp.mum.Widget;
import com.ibm.xsp.mum.io.MumXStream;

public class CompAppUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String WIDGET = "<Widget><title>Map</title><page>/map.xsp</page><parameters>"
			+ "<WidgetParameter><name>label</name><defValue>Here</defValue></WidgetParameter>"
			+ "<WidgetParameter><name>zoom</name><dataType>1</dataType><defValue>4</defValue></WidgetParameter>"
			+ "<WidgetParameter><name>ratio</name><dataType>1</dataType><defValue>1</defValue></WidgetParameter>"
			+ "<WidgetParameter><name>live</name><dataType>2</dataType><defValue>true</defValue></WidgetParameter>"
			+ "</parameters></Widget>";

	@Test
	public void opensComponentPageWithItsPreferences() throws Exception {
		File notes = tmp.newFolder("app.nsf", "notes");
		new FileWriter(new File(notes.getParentFile(), "database.properties")).close();
		FileWriter w = new FileWriter(new File(notes, "100.properties"));
		w.write("$class=32\n$unid=0123456789ABCDEF0123456789ABCDEF\nitem.0.name=$TITLE\nitem.0.type=1280\nitem.0.count=1\nitem.0.v.0=map.component|Map\n"
				+ "item.1.name=$Flags\nitem.1.type=1280\nitem.1.count=1\nitem.1.v.0=g_\nitem.2.name=$FileData\nitem.2.type=0\nitem.2.data="
				+ Base64.getEncoder().encodeToString(WIDGET.getBytes("UTF-8")) + "\n");
		w.close();
		// lotus.domino.data points at the temporary folder so app.nsf is found there; the old
		// value is put back, or the property cleared, even when loading fails.
		String old = System.setProperty("lotus.domino.data", tmp.getRoot().getAbsolutePath());
		Widget widget;
		try {
			widget = CompAppUtil.loadComponent("app.nsf", "map.component");
		} finally {
			if (old == null) {
				System.clearProperty("lotus.domino.data");
			} else {
				System.setProperty("lotus.domino.data", old);
			}
		}
		assertEquals("Map", widget.getTitle());

		// preferences set on the component win over the widget's defaults
		ComponentData cd = new ComponentData() {
			public String getId() { return "c1"; }
			public String[] getPreference(String name) {
				return "ratio".equals(name) ? new String[] { "2.5" } : "live".equals(name) ? new String[] { "no" } : new String[0];
			}
		};
		// label and zoom keep their defaults, Here and 4. ratio takes the preference 2.5, and
		// live, a dataType 2 parameter, turns the preference no into false.
		assertEquals("http://h/xsp/app.nsf/map.xsp?&xspRunningContext=Notes&xspComponentId=c1&xspMode=view"
				+ "&xspParameters={\"label\":\"Here\",\"zoom\":\"4\",\"ratio\":\"2.5\",\"live\":\"false\"}",
				RcpUtil.appendUrlParameters("http://h/xsp/app.nsf/map.xsp", cd, widget));
	}

	@Test
	public void registersPublishedEventWithItsPayloadType() throws Exception {
		Widget widget = MumXStream.get().load("<Widget><title>Map</title>"
				+ "<publishedEvents><WidgetPublishedEvent><name>zoomed</name><outEvent>true</outEvent><payloadDefName>level</payloadDefName></WidgetPublishedEvent></publishedEvents>"
				+ "<payloadDef><WidgetPayloadDef><name>level</name><dataType>1</dataType></WidgetPayloadDef></payloadDef></Widget>");
		CompAppUtil.registerComponentProperties("c2", widget);
		// The event is registered by name in the XML Schema namespace, and the dataType 1 of its
		// payload, level, appears as number.
		assertEquals("number", PropertyBrokerFactory.getBroker().getProperty("http://www.w3.org/2001/XMLSchema", "zoomed").getType());
	}
}
