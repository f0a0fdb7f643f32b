/*
 * A response writer that accepts every call and outputs nothing, while still reporting the content
 * type and character encoding it was built with.
 */
package com.ibm.xsp.ajax;

import java.io.Writer;

import javax.faces.component.UIComponent;
import javax.faces.context.ResponseWriter;

/**
 * Response writer dropping everything: used while the components outside a partial refresh run
 * their rendering.
 */
public class NullResponseWriter extends ResponseWriter {

	/**
	 * Kept only so that callers asking for these values get those of the real response.
	 */
	private final String contentType;
	private final String characterEncoding;

	public NullResponseWriter(String contentType, String characterEncoding) {
		this.contentType = contentType;
		this.characterEncoding = characterEncoding;
	}

	@Override
	public String getContentType() {
		return contentType;
	}
	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}
	@Override
	public void flush() {
	}
	@Override
	public void startDocument() {
	}
	@Override
	public void endDocument() {
	}
	@Override
	public void startElement(String name, UIComponent component) {
	}
	@Override
	public void endElement(String name) {
	}
	@Override
	public void writeAttribute(String name, Object value, String property) {
	}
	@Override
	public void writeURIAttribute(String name, Object value, String property) {
	}
	@Override
	public void writeComment(Object comment) {
	}
	@Override
	public void writeText(Object text, String property) {
	}
	@Override
	public void writeText(char[] text, int off, int len) {
	}
	/**
	 * The writer passed in is ignored, so markup rendered through a clone is dropped as well.
	 */
	@Override
	public ResponseWriter cloneWithWriter(Writer writer) {
		return new NullResponseWriter(contentType, characterEncoding);
	}
	/**
	 * The Writer methods that take strings or single characters end up in this method by default,
	 * so they are silenced too.
	 */
	@Override
	public void write(char[] cbuf, int off, int len) {
	}
	@Override
	public void close() {
	}
}
