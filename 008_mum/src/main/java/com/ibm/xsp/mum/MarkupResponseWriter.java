/*
 * Wraps a plain Writer as a JSF ResponseWriter that passes text and character data straight
 * through, while document and element start and end calls write nothing. Only writeText and write
 * reach the wrapped Writer, so tags from startElement and endElement never appear in the output.
 * The FacesContext and Writer are fixed at construction, and a clone keeps the same context with a
 * new Writer.
 */
package com.ibm.xsp.mum;

import java.io.IOException;
import java.io.Writer;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class MarkupResponseWriter extends ResponseWriter {
	/**
	 * These two fields are private and have no setters here, so both getters return null.
	 */
	private String contentType;
	private String characterEncoding;
	private FacesContext _context;
	private Writer _writer;
	
	public MarkupResponseWriter(FacesContext context, Writer writer) {
		_context = context;
		_writer = writer;
	}
	
	private ResponseWriter getResponseWriter() {
		return _context.getResponseWriter();
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public String getCharacterEncoding() {
		return characterEncoding;
	}
	
	public void flush() throws IOException {
		_writer.flush();
	}

	public void startDocument() throws IOException {
	}

	public void endDocument() throws IOException {
	}

	/**
	 * Does nothing: the element name is dropped, so no markup reaches the Writer.
	 */
	public void startElement(String name, UIComponent component)
			throws IOException {
	}

	public void endElement(String name) throws IOException {
	}

	public void writeAttribute(String name, Object value, String property)
			throws IOException {
		throw new RuntimeException("Not yet implemented");
	}

	public void writeURIAttribute(String name, Object value, String property)
			throws IOException {
		throw new RuntimeException("Not yet implemented");
	}

	public void writeComment(Object comment) throws IOException {
		throw new RuntimeException("Not yet implemented");
	}

	/**
	 * Writes text.toString() with no escaping, so a null text throws NullPointerException.
	 */
	public void writeText(Object text, String property) throws IOException {
		_writer.write(text.toString());
	}

	public void writeText(char[] text, int off, int len) throws IOException {
		_writer.write(text,off,len);
	}

	@Override
    public ResponseWriter cloneWithWriter(Writer writer) {
	    return new MarkupResponseWriter(_context, writer);
    }

	public void close() throws IOException {
		_writer.close();
    }
	
	public void write(char[] cbuff, int off, int len) throws IOException {
		_writer.write(cbuff, off, len);
	}
}
