// Stand-in for the application runtime's servlet context of a module (com.ibm.designer.runtime.domino.adapter.servlet).
package com.ibm.designer.runtime.domino.adapter.servlet;

import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.util.MIME;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * The servlet context of a module: attributes are the module's servlet context attributes,
 * resources are read from the module.
 */
public class LCDAdapterServletContext implements ServletContext {

	private ComponentModule module;
	private Hashtable<String,String> initParameters;

	public LCDAdapterServletContext(ComponentModule module, Hashtable<String,String> initParameters) {
		this.module = module;
		this.initParameters = initParameters!=null ? initParameters : new Hashtable<String,String>();
	}

	public ComponentModule getComponentModule() {
		return module;
	}

	public void setInitParameter(String name, String value) {
		initParameters.put(name, value);
	}

	public String getInitParameter(String name) {
		return initParameters.get(name);
	}

	public Enumeration<String> getInitParameterNames() {
		return initParameters.keys();
	}

	public Object getAttribute(String name) {
		return getComponentModule().getServletContextAttributes().get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return getComponentModule().getServletContextAttributes().keys();
	}

	public void setAttribute(String name, Object value) {
		if(value==null) {
			removeAttribute(name);
		} else {
			getComponentModule().getServletContextAttributes().put(name, value);
		}
	}

	public void removeAttribute(String name) {
		getComponentModule().getServletContextAttributes().remove(name);
	}

	public String getContextPath() {
		return "/"+getComponentModule().getModuleName();
	}

	public ServletContext getContext(String uripath) {
		return null;
	}

	public int getMajorVersion() {
		return 2;
	}

	public int getMinorVersion() {
		return 5;
	}

	public String getMimeType(String file) {
		return MIME.getMIMETypeFromExtension(MIME.getFileExtension(file));
	}

	public Set<String> getResourcePaths(String path) {
		Set<String> s = getComponentModule().getResourcePaths(path);
		// A path with no match gives an empty set in this stub, while the ServletContext contract
		// returns null when no resource path begins with the given one.
		return s!=null ? s : Collections.<String>emptySet();
	}

	public URL getResource(String path) throws MalformedURLException {
		return getComponentModule().getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		return getComponentModule().getResourceAsStream(path);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	/** @deprecated */
	public Servlet getServlet(String name) {
		return null;
	}

	/** @deprecated */
	public Enumeration<Servlet> getServlets() {
		return Collections.enumeration(Collections.<Servlet>emptyList());
	}

	/** @deprecated */
	public Enumeration<String> getServletNames() {
		return Collections.enumeration(Collections.<String>emptyList());
	}

	public void log(String msg) {
		System.err.println(msg);
	}

	/** @deprecated */
	public void log(Exception exception, String msg) {
		log(msg, exception);
	}

	public void log(String message, Throwable throwable) {
		System.err.println(message);
		if(throwable!=null) {
			throwable.printStackTrace();
		}
	}

	public String getRealPath(String path) {
		return null;
	}

	public String getServerInfo() {
		return "XPages adapter/1.0";
	}

	public String getServletContextName() {
		return getComponentModule().getModuleName();
	}
}
