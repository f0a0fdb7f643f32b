/*
 * Builds markup text in a 512-character buffer by appending tags, attributes and text as calls
 * arrive. After startElement the start tag is left open so that addAttribute can extend it. The
 * next child, text or end call closes it, and endElement on a tag that is still open writes a
 * self-closing "/>". The encode hooks return their input unchanged here.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.FastStringBuffer;
import com.ibm.commons.util.StringUtil;

public abstract class MarkupBuilder {

	protected FastStringBuffer buffer;
	protected boolean documentStarted;
	/**
	 * True from startElement until the first child, text or end call; while it is true the start
	 * tag still lacks its closing ">".
	 */
	protected boolean elementStarted;
	
	public MarkupBuilder() {
		this.buffer = new FastStringBuffer(512);
	}
	
	public void startDocument() {
		documentStarted = true;
	}
	public String endDocument() {
		documentStarted = false;
		return buffer.toString();
	}

	public void startElement(String name) {
		closeStartedElement();
		buffer.append("<");
		buffer.append(name);
		elementStarted = true;
	}
	/**
	 * The name is not checked against the open element, so callers must end elements in the
	 * reverse of their start order; startElement("a") then endElement("a") gives "<a/>".
	 */
	public void endElement(String name) {
		if(elementStarted) {
			buffer.append("/>");
			elementStarted = false;
		}else{
			buffer.append("</");
			buffer.append(name);
			buffer.append(">");
		}
	}
	public void writeElement(String name, String text) {
		startElement(name);
		if(StringUtil.isNotEmpty(text)) {
			addText(text);
		}
		endElement(name);
	}
	
	public void addText(String text) {
		closeStartedElement();
		buffer.append(encodeTextValue(text));
	}
	public void addEscapedText(String text) {
		addText(escapeTextValue(text));
	}
	/**
	 * Once the start tag has been closed, the attribute is dropped without any error, so
	 * attributes must come right after startElement.
	 */
	public void addAttribute(String name, String value) {
		if(elementStarted) {
			buffer.append(" ");
			buffer.append(name);
			buffer.append("='");
			buffer.append(encodeAttributeValue(value));
			buffer.append("'");
		}
	}
	
	protected void closeStartedElement() {
		if(elementStarted) {
			buffer.append(">");
			elementStarted = false;
		}
	}
	protected String encodeTextValue(String s) {
		return s;
	}
	protected String escapeTextValue(String s) {
		// The ampersand must be replaced first, or the "&" in "&lt;" would be escaped again. For
		// example "a<b" becomes "a&lt;b".
		s = s.replaceAll("&", "&amp;");
		s = s.replaceAll("<", "&lt;");
		s = s.replaceAll(">", "&gt;");
		return s;
	}
	protected String encodeAttributeValue(String s) {
		return s;
	}
}
