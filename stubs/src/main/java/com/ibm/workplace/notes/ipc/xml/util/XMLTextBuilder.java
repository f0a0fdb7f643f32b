// Stand-in for the desktop client platform: parses an XML message into XMLText/XMLElement.
package com.ibm.workplace.notes.ipc.xml.util;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.ibm.workplace.notes.ipc.xml.parser.ParserException;

public class XMLTextBuilder {
	private XMLText root;

	public XMLTextBuilder(InputStream xmlStream, boolean validate) throws ParserException {
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setValidating(validate);
			f.newSAXParser().parse(xmlStream, new DefaultHandler() {
				private final Deque<XMLElement> stack = new ArrayDeque<XMLElement>();

				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					XMLElement e = stack.isEmpty() ? (root = new XMLText(qName)) : new XMLElement(qName);
					for (int i = 0; i < attributes.getLength(); i++) {
						e.getAttrMap().put(attributes.getQName(i), attributes.getValue(i));
					}
					if (!stack.isEmpty()) {
						stack.peek().getChildren().add(e);
					}
					stack.push(e);
				}

				public void endElement(String uri, String localName, String qName) {
					stack.pop();
				}
			});
		} catch (Exception e) {
			throw new ParserException(e.getMessage(), e);
		}
	}

	public XMLText getXMLText() {
		return root;
	}
}
