/*
 * Parses XspViewContext XML and reads its open-in-designer flag: True gives true, and the
 * lower-case element with the value no gives false.
 */
package com.ibm.xsp.rcp;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class XspViewContextReaderTest {

	private static boolean canOpenInDesigner(String xml) throws Exception {
		XspViewContextReader r = new XspViewContextReader(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// The flag is only read after Parse has run over the stream.
		r.Parse();
		return r.getCanOpenInDesigner();
	}

	@Test
	public void readsOpenInDesignerFlag() throws Exception {
		assertEquals(true, canOpenInDesigner("<XspViewContext OpenInDesigner='True'/>"));
		assertEquals(false, canOpenInDesigner("<xspviewcontext openindesigner='no'/>"));
	}
}
