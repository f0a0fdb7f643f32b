// Stand-in for the application runtime's servlet match (com.ibm.designer.runtime.domino.adapter): the servlet of a path with its servlet path and path info.
package com.ibm.designer.runtime.domino.adapter;

import javax.servlet.Servlet;

public class ServletMatch {
	private Servlet servlet;
	private String servletPath;
	private String pathInfo;

	public ServletMatch(Servlet servlet, String servletPath, String pathInfo) {
		this.servlet = servlet;
		this.servletPath = servletPath;
		this.pathInfo = pathInfo;
	}

	public Servlet getServlet() {
		return servlet;
	}

	public String getServletPath() {
		return servletPath;
	}

	public String getPathInfo() {
		return pathInfo;
	}
}
