/*
 * Feeds small XML request bodies to OpenXPRequest and checks its getters after Parse. As the
 * expected values show, the page attribute is trimmed and split at its underscore into a hash id
 * and a page name. The URL gains ?OpenXPage when it lacks it, and "TRUE" and "true" both read as
 * true.
 */
package com.ibm.xsp.rcp.xphandler;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class OpenXPRequestTest {

	private static OpenXPRequest read(String xml) throws Exception {
		OpenXPRequest r = new OpenXPRequest(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		r.Parse();
		return r;
	}

	@Test
	public void readsOpenXPageRequest() throws Exception {
		OpenXPRequest r = read("<request><OpenXP page=' 1f2e_main.xsp ' url='notes:///__8525ABCD00112233/main.xsp' viewtitle='Main' opennewwnd='TRUE' openindesigner='false'/></request>");
		assertEquals("1f2e", r.getHashId());
		assertEquals("main.xsp", r.getPage());
		assertEquals("notes:///__8525ABCD00112233/main.xsp?OpenXPage", r.getUrl());
		assertEquals("Main", r.getTitle());
		assertEquals(true, r.getOpenInNewWindow());
		assertEquals(false, r.getCanOpenInDesigner());

		// Here the element is the document root itself, the page has no underscore so the hash id
		// is null, and the &amp; entity comes back as a plain &.
		r = read("<openxp page='main.xsp' url='notes:///db.nsf/main.xsp?OpenXPage&amp;a=1' openindesigner='true'/>");
		assertEquals(null, r.getHashId());
		assertEquals("main.xsp", r.getPage());
		assertEquals("notes:///db.nsf/main.xsp?OpenXPage&a=1", r.getUrl());
		assertEquals(true, r.getCanOpenInDesigner());
	}
}
