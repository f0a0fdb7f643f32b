// Stand-in for the web server's request adapter (com.ibm.designer.runtime.domino.bootstrap.adapter): the raw HTTP request as the host hands it to the runtime.
package com.ibm.designer.runtime.domino.bootstrap.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Raw request data from the host's HTTP listener. The module wraps it into an HttpServletRequest
 * with its own context path, servlet path, path info and session.
 */
public interface HttpServletRequestAdapter {
	String getMethod();
	String getRequestURI();
	String getQueryString();
	String getProtocol();
	String getScheme();
	String getServerName();
	int getServerPort();
	String getRemoteAddr();
	String getRemoteHost();
	int getRemotePort();
	String getLocalAddr();
	String getLocalName();
	int getLocalPort();
	String getHeader(String name);
	Enumeration<String> getHeaders(String name);
	Enumeration<String> getHeaderNames();
	InputStream getInputStream() throws IOException;
	/** Authenticated user name, or null for an anonymous request. */
	String getRemoteUser();
	String getAuthType();
	boolean isSecure();
}
