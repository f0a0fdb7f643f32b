// Stand-in for the application runtime's servlet response of a module (com.ibm.designer.runtime.domino.adapter.servlet).
package com.ibm.designer.runtime.domino.adapter.servlet;

import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The response as a servlet of the module sees it, written through the host's raw response.
 */
public class LCDAdapterHttpServletResponse implements HttpServletResponse {

	private HttpServletResponseAdapter adapter;
	private String characterEncoding;
	private String contentType;
	private Locale locale = Locale.getDefault();
	private ServletOutputStream outputStream;
	private PrintWriter writer;
	private int bufferSize = 8192;

	public LCDAdapterHttpServletResponse(HttpServletResponseAdapter adapter) {
		this.adapter = adapter;
	}

	/** Flushes what the servlet wrote. */
	public void finish() throws IOException {
		if(writer!=null) {
			writer.flush();
		}
		if(outputStream!=null) {
			outputStream.flush();
		}
		adapter.flushBuffer();
	}

	public String getCharacterEncoding() {
		return characterEncoding!=null ? characterEncoding : "ISO-8859-1";
	}

	public String getContentType() {
		return contentType;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if(writer!=null) {
			throw new IllegalStateException("getWriter() has already been called");
		}
		if(outputStream==null) {
			final OutputStream os = adapter.getOutputStream();
			outputStream = new ServletOutputStream() {
				public void write(int b) throws IOException {
					os.write(b);
				}
				public void write(byte[] b, int off, int len) throws IOException {
					os.write(b, off, len);
				}
				public void flush() throws IOException {
					os.flush();
				}
			};
		}
		return outputStream;
	}

	public PrintWriter getWriter() throws IOException {
		if(writer==null) {
			if(outputStream!=null) {
				throw new IllegalStateException("getOutputStream() has already been called");
			}
			if(characterEncoding==null) {
				setCharacterEncoding("UTF-8");
			}
			// With no encoding set, the writer uses UTF-8, whereas the servlet API's default is
			// ISO-8859-1, which getCharacterEncoding still gives before this call.
			writer = new PrintWriter(new OutputStreamWriter(adapter.getOutputStream(), getCharacterEncoding()));
		}
		return writer;
	}

	public void setCharacterEncoding(String charset) {
		if(writer!=null || isCommitted()) {
			return;
		}
		this.characterEncoding = charset;
		if(contentType!=null) {
			setContentType(contentType);
		}
	}

	public void setContentLength(int len) {
		if(len>=0) {
			adapter.setHeader("Content-Length", Integer.toString(len));
		}
	}

	/** Sets the type; a charset in it becomes the encoding, and the encoding is added to text types. */
	public void setContentType(String type) {
		if(type==null || isCommitted()) {
			return;
		}
		int pos = type.toLowerCase().indexOf("charset=");
		String base = type;
		if(pos>=0) {
			String cs = type.substring(pos+8).trim();
			int end = cs.indexOf(';');
			if(writer==null) {
				characterEncoding = end>=0 ? cs.substring(0,end).trim() : cs;
			}
			base = type.substring(0,pos).trim();
			if(base.endsWith(";")) {
				base = base.substring(0, base.length()-1).trim();
			}
		}
		this.contentType = base;
		if(characterEncoding!=null && (base.startsWith("text/") || base.indexOf("xml")>=0 || base.indexOf("javascript")>=0 || base.indexOf("json")>=0)) {
			adapter.setHeader("Content-Type", base+";charset="+characterEncoding);
		} else {
			adapter.setHeader("Content-Type", base);
		}
	}

	public void setBufferSize(int size) {
		// This only records the size: output goes to the host's buffer either way, and no
		// IllegalStateException is thrown after content was written, which the servlet API
		// requires.
		this.bufferSize = size;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void flushBuffer() throws IOException {
		if(writer!=null) {
			writer.flush();
		}
		adapter.flushBuffer();
	}

	public void resetBuffer() {
		if(isCommitted()) {
			throw new IllegalStateException();
		}
		if(writer!=null) {
			writer.flush();
		}
		adapter.resetBuffer();
	}

	public boolean isCommitted() {
		return adapter.isCommitted();
	}

	public void reset() {
		if(isCommitted()) {
			throw new IllegalStateException();
		}
		// Only Content-Type and Content-Length are removed and other headers such as Set-Cookie
		// stay, unlike the servlet API's reset, which clears all headers.
		resetBuffer();
		adapter.setStatus(SC_OK, null);
		adapter.removeHeader("Content-Type");
		adapter.removeHeader("Content-Length");
		contentType = null;
	}

	public void setLocale(Locale loc) {
		if(loc!=null) {
			this.locale = loc;
			adapter.setHeader("Content-Language", loc.toString().replace('_','-'));
		}
	}

	public Locale getLocale() {
		return locale;
	}

	public void addCookie(Cookie cookie) {
		StringBuilder b = new StringBuilder();
		b.append(cookie.getName()).append('=').append(cookie.getValue()!=null ? cookie.getValue() : "");
		if(cookie.getPath()!=null) {
			b.append("; Path=").append(cookie.getPath());
		}
		if(cookie.getDomain()!=null) {
			b.append("; Domain=").append(cookie.getDomain());
		}
		if(cookie.getMaxAge()>=0) {
			b.append("; Max-Age=").append(cookie.getMaxAge());
		}
		if(cookie.getSecure()) {
			b.append("; Secure");
		}
		adapter.addHeader("Set-Cookie", b.toString());
	}

	public boolean containsHeader(String name) {
		return adapter.containsHeader(name);
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	/** @deprecated */
	public String encodeUrl(String url) {
		return url;
	}

	/** @deprecated */
	public String encodeRedirectUrl(String url) {
		return url;
	}

	public void sendError(int sc, String msg) throws IOException {
		if(isCommitted()) {
			throw new IllegalStateException();
		}
		resetBuffer();
		adapter.setStatus(sc, msg);
		adapter.setHeader("Content-Type", "text/html;charset=UTF-8");
		String text = "<html><body><h1>"+sc+"</h1><p>"+escape(msg)+"</p></body></html>";
		byte[] b = text.getBytes("UTF-8");
		adapter.setHeader("Content-Length", Integer.toString(b.length));
		OutputStream os = adapter.getOutputStream();
		os.write(b);
		os.flush();
	}

	private static String escape(String s) {
		if(s==null) {
			return "";
		}
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}

	public void sendError(int sc) throws IOException {
		sendError(sc, null);
	}

	public void sendRedirect(String location) throws IOException {
		if(isCommitted()) {
			throw new IllegalStateException();
		}
		adapter.setStatus(SC_FOUND, null);
		// The location is set as given, where the servlet API turns a relative location into an
		// absolute URL.
		adapter.setHeader("Location", location);
		adapter.setHeader("Content-Length", "0");
		adapter.getOutputStream().flush();
	}

	private static String formatDate(long date) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(date));
	}

	public void setDateHeader(String name, long date) {
		adapter.setHeader(name, formatDate(date));
	}

	public void addDateHeader(String name, long date) {
		adapter.addHeader(name, formatDate(date));
	}

	public void setHeader(String name, String value) {
		if("Content-Type".equalsIgnoreCase(name)) {
			setContentType(value);
			return;
		}
		adapter.setHeader(name, value);
	}

	public void addHeader(String name, String value) {
		adapter.addHeader(name, value);
	}

	public void setIntHeader(String name, int value) {
		adapter.setHeader(name, Integer.toString(value));
	}

	public void addIntHeader(String name, int value) {
		adapter.addHeader(name, Integer.toString(value));
	}

	public void setStatus(int sc) {
		adapter.setStatus(sc, null);
	}

	/** @deprecated */
	public void setStatus(int sc, String sm) {
		adapter.setStatus(sc, sm);
	}
}
