// Stand-in for the desktop client platform: SAX reader of an XML message; subclasses take the elements.
package com.ibm.workplace.notes.ipc.xml.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SAXReader extends DefaultHandler {
	private final InputStream xmlStream;

	public SAXReader(InputStream xmlStream) throws ParserException {
		if (xmlStream == null) {
			throw new ParserException("No XML stream", null);
		}
		this.xmlStream = xmlStream;
	}

	public void Parse() throws ParserException {
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(false);
			f.newSAXParser().parse(xmlStream, this);
		} catch (Exception e) {
			throw new ParserException(e.getMessage(), e);
		}
	}

	public abstract Object getResultObject();
}
