/*
 * Emulates an HTTP servlet response outside a container. Output goes to a LocalServletOutputStream
 * that is created on first use. Encoding, content type, length and locale are simply stored and
 * read back, while most header, status, cookie and redirect calls throw
 * UnsupportedOperationException. encodeURL rewrites any URL that contains a registered resource
 * prefix into an absolute URL on the resource server named by the shared static protocol, host and
 * port fields. getWriter wraps the same stream that getOutputStream returns, and only flushBuffer
 * marks the response as committed.
 */
package com.ibm.xsp.servlet.local;

import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.core.ResourceHandler;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Local implementation of a servlet response object.
 * 
 */
public class LocalHttpServletResponse implements HttpServletResponse {

    private Object          _response;
    private Locale          _locale;
    /**
     * Minimum size passed to the output stream; a content length wins only when it is larger.
     */
    private int             _bufferSize        = 1*1024;
    private ServletOutputStream _outputStream;
    private PrintWriter         _writer;
    /**
     * Set by flushBuffer once an existing stream has been flushed; isCommitted reports it.
     */
    private boolean        	_flushed;
    private String         	_charEncoding;
    private int             _contentLength;
    private String         	_contentType;
    
	static final int DEFAULT_RESOURCE_PORT = 7675; // the port used by default to launch the resource server
	static final String DEFAULT_RESOURCE_HOST = "localhost"; // the host used by default to launch the resource server
	static final String DEFAULT_RESOURCE_PROTOCOL = "http";
    
	/**
	 * URL fragments identifying resources that are served by the local resource server.
	 * @ibm-api
	 */
	public static List ResourcePrefixes = new ArrayList<String>();
	/**
	 * Shared by every instance and read on each encodeURL call, so changing these static fields
	 * changes all later rewritten URLs.
	 */
	public static int ResourcePort = DEFAULT_RESOURCE_PORT;
	public static String ResourceHost = DEFAULT_RESOURCE_HOST;
	public static String ResourceProtocol = DEFAULT_RESOURCE_PROTOCOL;
	
	static {
		// Order matters: encodeURL tests the list in order, and the first prefix found anywhere in
		// the URL decides the rewrite.
		ResourcePrefixes.add(LocalServletContext.JWL_RESOURCE_PREFIX);
		ResourcePrefixes.add(LocalServletContext.XSP_RESOURCE_PREFIX);
	}
	

    public LocalHttpServletResponse(LocalServletContext ctx, Object response) {
        _response = response;
    }
    
    public Object getRealResponse() {
        return _response;
    }

    public void addCookie(Cookie cookie) {
        throw new UnsupportedOperationException();
    }

    public boolean containsHeader(String name) {
        throw new UnsupportedOperationException();
    }

    public String encodeURL(String url) {
    	// The list is public and can be replaced, so a null list turns rewriting off.
    	if (ResourcePrefixes != null) {
    		for (Object prefix : ResourcePrefixes) {
    			String resPrefix = (String) prefix;
    			if (url.indexOf(resPrefix) != -1) {
    				return encodeLocalURL(url, url.substring(url.indexOf(resPrefix)));
    			}
    		}
    	}
        return url;
    }

    public String encodeRedirectURL(String url) {
        throw new UnsupportedOperationException();
    }

    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    public String encodeRedirectUrl(String url) {
        throw new UnsupportedOperationException();
    }
    
    public void sendError(int sc, String msg) throws java.io.IOException {
        throw new UnsupportedOperationException();
    }
    
    public void sendError(int sc) throws java.io.IOException {
        throw new UnsupportedOperationException();
    }
    
    public void sendRedirect(String location) throws java.io.IOException {
        throw new UnsupportedOperationException();
    }

    public void setDateHeader(String name, long date) {
        throw new UnsupportedOperationException();
    }

    public void addDateHeader(String name, long date) {
        throw new UnsupportedOperationException();
    }

    public void setHeader(String name, String value) {
    	throw new UnsupportedOperationException();
    }

    public void addHeader(String name, String value) {
        throw new UnsupportedOperationException();
    }

    public void setIntHeader(String name, int value) {
        throw new UnsupportedOperationException();
    }

    public void addIntHeader(String name, int value) {
        throw new UnsupportedOperationException();
    }
    
    public void setStatus(int sc) {
        throw new UnsupportedOperationException();
    }
    
    public void setStatus(int sc, String sm) {
        throw new UnsupportedOperationException();
    }
    
    public String getCharacterEncoding() {
        return _charEncoding;
    }     

    public String getContentType() {
        return _contentType;
    }     

    public ServletOutputStream getOutputStream() {
        // The stream is created once, so content length set after the first call has no effect.
        // For example, setContentLength(5000) made beforehand gives a size of 5000; otherwise the
        // size is 1024.
        if(_outputStream==null) {
            _outputStream = new LocalServletOutputStream(
                _contentLength > _bufferSize ? _contentLength : _bufferSize
            );
        }
        return _outputStream;
    }     

    public PrintWriter getWriter() {
        if(_writer==null) {
            // Auto-flush is on, and the writer wraps the shared stream, so text from the writer
            // and bytes from getOutputStream end up in one place.
            _writer = new PrintWriter(getOutputStream(),true);
        }
        return _writer;
    }     
  
    public void setCharacterEncoding(String charset) {
        _charEncoding = charset;
    }
    
    public void setContentLength(int len) {
        _contentLength = len;
    }

    public void setContentType(String type) {
        _contentType = type;
    }

    public void setBufferSize(int bufferSize) {
        throw new UnsupportedOperationException();
    }
    
    public int getBufferSize() {
        throw new UnsupportedOperationException();
    }
    
    public void flushBuffer() throws java.io.IOException {
        // With no stream created yet there is nothing to flush, and the response stays
        // uncommitted.
        if(_outputStream!=null){
            _outputStream.flush();
            _flushed = true;
        }
    }

    public void resetBuffer() {
        throw new UnsupportedOperationException();
    }

    public boolean isCommitted() {
        // a real impl would be much more complicated
        return _flushed;
    }
    
    public void reset() {
        throw new UnsupportedOperationException();
    }

    public void setLocale(Locale loc) {
        _locale = loc;
    }
    
    public Locale getLocale() {
        return _locale;
    }
    
	// Protected

	protected String encodeLocalURL(String path, String uri) {
		try {
			// Without this, a prefix that has no leading slash would be glued to the port;
			// ".ibmjsfres/a.js" becomes "/.ibmjsfres/a.js".
			if (!uri.startsWith("/")) {
				uri = "/" + uri;
			}
			// The URL is built only from the static protocol, host and port plus the resource
			// part; a malformed result is rethrown as FacesExceptionEx with a localized message.
			URL url = new URL(ResourceProtocol, ResourceHost, ResourcePort, uri);
			return url.toExternalForm();
		} catch (MalformedURLException ex) {
			throw new FacesExceptionEx(ResourceHandler.getString("LocalHttpServletResponse.Errorencodinglocalresourceurl"), ex); // $NON-NLS-1$
		}
	}
}
