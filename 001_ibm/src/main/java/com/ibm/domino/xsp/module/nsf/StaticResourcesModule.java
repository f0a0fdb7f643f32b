/*
 * A component module with no resources of its own that hands every request to a single servlet,
 * named by class at construction and created on the first getServlet call. It never asks to be
 * refreshed. Destroying it destroys the servlet and clears the field, so a later request would
 * create a new one.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.designer.runtime.domino.adapter.ServletMatch;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

public class StaticResourcesModule extends ComponentModule {

	private String servletClass;
	private String servletName;
	private Servlet servlet;
	
	public StaticResourcesModule(LCDEnvironment env, StaticResourcesService service, String moduleName, String servletClass, String servletName) {
		super(env,service,moduleName,false);
		this.servletClass = servletClass;
		this.servletName = servletName;
	}
	@Override
	public boolean shouldRefresh() {
		return false;
	}

	@Override
	public boolean refresh() {
		return true;
	}

	@Override
	protected void doInitModule() {
		// Nothing
	}
	@Override
	protected void doDestroyModule() {
		if(servlet!=null) {
			servlet.destroy();
			servlet = null;
		}
	}

	/**
	 * Returns the loader that loaded this class rather than a separate module loader.
	 */
	public ClassLoader getModuleClassLoader() {
		return getClass().getClassLoader();
	}

	public boolean exists() {
		return true;
	}

	/**
	 * The resource methods below report nothing found: null, false, an empty set and a null URL.
	 */
	@Override
	public InputStream getResourceAsStream(String name) {
		return null;
	}
	
	@Override
	public boolean getResourceAsStream(OutputStream os, String name) {
		return false;
	}
	
	@Override
	public Set<String> getResourcePaths(String path) {
		return Collections.emptySet();
	}
	
	@Override
	public URL getResource(String resource) throws MalformedURLException {
		return null;
	}
	
	@Override
	public ServletMatch getServlet(String path) throws ServletException {
		if(servlet==null) {
			servlet = createServlet(servletClass, servletName, null);
		}
		
		// Splits at the second slash: /.ibmxspres/dojo/a.js gives servlet path /.ibmxspres and
		// path info /dojo/a.js, while /.ibmxspres alone gives an empty path info.
		int pos = path.indexOf('/',1);
		String servletPath = (pos>=0?path.substring(0,pos):path);
		String pathInfo = (pos>=0?path.substring(pos):"");
		return new ServletMatch(servlet,servletPath,pathInfo);
	}
}
