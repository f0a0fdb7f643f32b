/*
 * Registers one module for the .ibmxspres resource path and routes matching requests to it. The
 * module is built and initialised once in the constructor and exposed through getModules.
 * doService passes a request on only when its path is /.ibmxspres or lies under /.ibmxspres/.
 * Otherwise it returns false without touching the response.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.adapter.HttpService;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

public class StaticResourcesService extends HttpService {

	private static final String SERVLET_XSPRESOURCES_CLASS = "com.ibm.xsp.webapp.DesignerGlobalResourceServlet";
	private static final String SERVLET_XSPRESOURCES_SERVLET_NAME = "Designer Global Resource Servlet";
	private StaticResourcesModule xspResourceModule;
	
	public StaticResourcesService(LCDEnvironment environment) {
		super(environment);
		String moduleName = "XSP Resources";
		this.xspResourceModule = new StaticResourcesModule(environment,this,moduleName,SERVLET_XSPRESOURCES_CLASS, SERVLET_XSPRESOURCES_SERVLET_NAME);
		xspResourceModule.initModule();
	}

	@Override
	public void getModules(List<ComponentModule> list) {
		list.add(xspResourceModule);
	}

	public boolean doService(String contextPath, String path,
			HttpSessionAdapter sessionAdapter,
			HttpServletRequestAdapter servletRequestAdapter,
			HttpServletResponseAdapter servletResponseAdapter)
			throws ServletException, IOException {
		ComponentModule module = getComponentModule(path);
		// True tells the caller this service handled the request; the module writes the response
		// itself.
		if(module!=null) {
			module.doService(contextPath, path, sessionAdapter, servletRequestAdapter, servletResponseAdapter);
			return true;
		}
		return false;
	}

	private ComponentModule getComponentModule(String path) throws ServletException {
		// The trailing slash in the prefix keeps a path such as /.ibmxspresx from matching.
		if(path.equals("/.ibmxspres") || path.startsWith("/.ibmxspres/")) {
			return xspResourceModule;
		} else {
			return null;
		}
	}
}
