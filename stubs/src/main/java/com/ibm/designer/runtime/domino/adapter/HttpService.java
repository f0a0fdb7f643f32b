// Stand-in for the application runtime's HTTP service (com.ibm.designer.runtime.domino.adapter): a handler the web adapter offers each request to.
package com.ibm.designer.runtime.domino.adapter;

import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

/**
 * A service of the web adapter environment. doService returns false when the path is not its
 * own, so the environment offers the request to the next service.
 */
public abstract class HttpService {

	private LCDEnvironment environment;

	protected HttpService(LCDEnvironment environment) {
		this.environment = environment;
	}

	public LCDEnvironment getEnvironment() {
		return environment;
	}

	/** Services with a higher priority are asked first. */
	public int getPriority() {
		return 0;
	}

	public ClassLoader getServiceClassLoader() {
		return getClass().getClassLoader();
	}

	public boolean isXspUrl(String path, boolean pathInfo) {
		return false;
	}

	public abstract void getModules(List<ComponentModule> list);

	public abstract boolean doService(String contextPath, String path, HttpSessionAdapter sessionAdapter, HttpServletRequestAdapter servletRequestAdapter, HttpServletResponseAdapter servletResponseAdapter) throws ServletException, IOException;

	/** Destroys the modules. */
	public void destroyService() {
		java.util.ArrayList<ComponentModule> l = new java.util.ArrayList<ComponentModule>();
		getModules(l);
		for(ComponentModule m: l) {
			m.destroyModule();
		}
	}

	/** Ends the timed out sessions of the modules. */
	public void checkTimeout(long now) {
		java.util.ArrayList<ComponentModule> l = new java.util.ArrayList<ComponentModule>();
		getModules(l);
		for(ComponentModule m: l) {
			m.checkSessionTimeout(now);
		}
	}

	public String toString() {
		return getClass().getName();
	}
}
