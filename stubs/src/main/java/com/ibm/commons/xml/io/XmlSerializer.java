// Stand-in for the outside utility library (com.ibm.commons): DOM documents in object streams.
package com.ibm.commons.xml.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.w3c.dom.Document;

import com.ibm.commons.xml.DOMUtil;
import com.ibm.commons.xml.XMLException;

/**
 * A document is written as a presence flag, a byte count and its UTF-8 XML text.
 */
public class XmlSerializer {

	public static void writeDOMObject(ObjectOutput out, Document document) throws XMLException, IOException {
		out.writeBoolean(document!=null);
		if(document!=null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DOMUtil.serialize(os, document, true, true);
			out.writeInt(os.size());
			out.write(os.toByteArray());
		}
	}
	public static Document readDOMObject(ObjectInput in) throws XMLException, IOException {
		if(!in.readBoolean()) {
			return null;
		}
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return DOMUtil.createDocument(new String(b, "UTF-8"));
	}
}
