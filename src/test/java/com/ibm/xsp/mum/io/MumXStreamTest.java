/*
 * Tests MumXStream's reading and writing of widget definitions as XML. A full definition is
 * loaded, checked, saved and loaded again, so every checked field must survive the round trip. A
 * minimal definition checks the default page type. A nested element that names a class outside the
 * widget model must be refused.
 */
package com.ibm.xsp.mum.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ibm.xsp.mum.Widget;
import com.ibm.xsp.mum.WidgetMode;
import com.thoughtworks.xstream.security.ForbiddenClassException;

public class MumXStreamTest {

	/**
	 * Fixture with one entry in each list, so the list checks below read index 0.
	 */
	private static final String XML = "<Widget>"
			+ "<name>map</name><title>Map</title><width>300</width>"
			+ "<modes><WidgetMode><mode>edit</mode><page>/mapEdit.xsp</page></WidgetMode></modes>"
			+ "<page>/map.xsp</page>"
			+ "<parameters><WidgetParameter><name>zoom</name><dataType>1</dataType><defValue>4</defValue></WidgetParameter></parameters>"
			+ "<publishedEvents><WidgetPublishedEvent><name>moved</name><outEvent>true</outEvent></WidgetPublishedEvent></publishedEvents>"
			+ "<resources><WidgetResource><uri>/map.js</uri></WidgetResource></resources>"
			+ "</Widget>";

	@Test
	public void loadsAndSavesWidgetDefinition() {
		Widget w = MumXStream.get().load(XML);
		// the old page field moves into the view mode; the edit mode is found by its name
		assertEquals("/map.xsp", w.getPage());
		assertEquals("/mapEdit.xsp", w.getEditPage());
		// The XML has no help mode, so no help page is expected.
		assertNull(w.getHelpPage());

		Widget back = MumXStream.get().load(MumXStream.get().save(w));
		assertEquals("Map", back.getTitle());
		// Width, dataType and defValue come back as strings, not numbers.
		assertEquals("300", back.getWidth());
		assertEquals("/map.xsp", back.getPage());
		assertEquals("/mapEdit.xsp", back.getEditPage());
		assertEquals("4", back.getParameter().get(0).getDefValue());
		assertEquals("1", back.getParameter().get(0).getDataType());
		assertEquals("moved", back.getPublishedEvents().get(0).getName());
		assertEquals("/map.js", back.getResources().get(0).getURI());
	}

	@Test
	public void widgetWithoutModesHasAnXPage() {
		assertEquals(WidgetMode.PAGE_XPAGE, MumXStream.get().load("<Widget><name>map</name></Widget>").getPageType());
	}

	@Test
	public void refusesClassesOutsideTheWidgetModel() {
		try {
			// The class attribute asks for java.io.File. fail() is reached only if load returns
			// instead of throwing ForbiddenClassException.
			MumXStream.get().load("<Widget><openSocial class=\"java.io.File\"><path>/tmp</path></openSocial></Widget>");
			fail();
		} catch (ForbiddenClassException e) {
			// expected
		}
	}
}
