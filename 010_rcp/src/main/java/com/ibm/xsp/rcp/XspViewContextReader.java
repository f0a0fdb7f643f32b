/*
 * Parses view context XML and records whether the xspviewcontext element allows opening in the
 * designer. Callers read the result through getCanOpenInDesigner, not getResultObject.
 */
package com.ibm.xsp.rcp;

import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX parsing of view context metadata
 */
public class XspViewContextReader extends SAXReader {

	/**
	 * Stays false when the element or attribute is absent.
	 */
	boolean canOpenInDesigner = false;
	
	public XspViewContextReader(InputStream xmlStream) throws ParserException {
		super(xmlStream);
	}

	/**
	 * Start of an element in the config xml file.
	 */
	public void startElement(String uri, String lName, String qName, Attributes attributes) throws SAXException {
		
		String currElement;
		// Falls back to the local name when the parser gives an empty qualified name.
		if (qName.length() > 0) {
			currElement = qName;
		} else {
			currElement = lName;
		}
		
		if (currElement.compareToIgnoreCase("xspviewcontext")==0) {		
			for(int i=0; i<attributes.getLength(); i++) {
				String attr = attributes.getQName(i);
				if ( attr.equalsIgnoreCase("openindesigner")) {
					// Boolean.valueOf returns true only for "true" in any case, so "yes" or "1"
					// give false.
					canOpenInDesigner = Boolean.valueOf(attributes.getValue(i)).booleanValue();
				}
			}
			return;
		} 
	}
	

	@Override
	public Object getResultObject() {
		return null;
	}
	
	public boolean getCanOpenInDesigner() {
		return canOpenInDesigner;
	}
	

}
