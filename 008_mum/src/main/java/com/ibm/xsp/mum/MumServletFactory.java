/*
 * Maps request paths that end in ".iwidget" or ".iwidget.xml" to one WidgetServlet per component
 * module, which it creates the first time one is needed. The module is set by init and must be set
 * before any match is served, since the servlet is created from it.
 */
package com.ibm.xsp.mum;

import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.adapter.IServletFactory;
import com.ibm.designer.runtime.domino.adapter.ServletMatch;
import com.ibm.xsp.mum.servlets.WidgetServlet;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

public class MumServletFactory implements IServletFactory {
	private static final String SERVLET_WIDGET_CLASS = "com.ibm.xsp.mum.servlets.WidgetServlet"; 
	
	private static final String SERVLET_WIDGET_NAME = ResourceHandler.getString("MumServletFactory.DesigneriWidgetServlet");

	private ComponentModule module;
	
	private WidgetServlet widgetServlet;
	
	public void init(ComponentModule module) {
		this.module = module;
	}

	public ServletMatch getServletMatch(String contextPath, String path) throws ServletException {
		// For any other path this returns null, so this factory serves no servlet for it.
		if(path.endsWith(".iwidget") || path.endsWith(".iwidget.xml")) {
			String servletPath = "";
			// The servlet path is empty and the whole request path is passed as path info.
			String pathInfo = path;
            return new ServletMatch(getWidgetServlet(),servletPath,pathInfo);
		}
		return null;
	}
	
	public Servlet getWidgetServlet() throws ServletException {
		// The null check is repeated inside the lock so that two threads cannot both create the
		// servlet.
		if(widgetServlet==null) {
			synchronized(this) {
				if(widgetServlet==null) {
					widgetServlet = (WidgetServlet)module.createServlet(WidgetServlet.class,SERVLET_WIDGET_NAME,null);
				}
			}
		}
		return widgetServlet;
	}
}
