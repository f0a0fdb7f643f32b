/*
 * Answers GET requests for module resources under /xsp/.ibmmodres. Each ResourceProvider service
 * is asked for the path in turn, and the first resource returned writes itself. Otherwise a path
 * accepted by AggregatedResourceProvider.isPublicPath is copied from the servlet context with its
 * MIME type. Not-found signals become 404 and not-modified signals become 304.
 */
package com.ibm.xsp.webapp;

import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.minifier.AggregatedResourceProvider;
import com.ibm.xsp.page.PageNotFoundException;
import com.ibm.xsp.page.PageNotModifiedException;
import com.ibm.xsp.webapp.resources.Resource;
import com.ibm.xsp.webapp.resources.ResourceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the resources of an application module (/xsp/.ibmmodres/...): first through the
 * resource providers, else from the module files outside WEB-INF and META-INF.
 */
public class FacesModuleResourceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final String RESOURCE_PATH_PREFIX = "/xsp"; //$NON-NLS-1$
	/**
	 * Yields "/xsp/.ibmmodres".
	 */
	private static final String SERVLET_CONTEXT_PATH = RESOURCE_PATH_PREFIX + "/.ibmmodres"; //$NON-NLS-1$

	public static String getResourcePathPrefix() {
		return RESOURCE_PATH_PREFIX;
	}

	public static String getServletContextPath() {
		return SERVLET_CONTEXT_PATH;
	}

	/**
	 * Providers asked in turn; by default the ResourceProvider services of the application.
	 */
	protected List<ResourceProvider> getResourceProviders() {
		// Built on each request; without an application instance it stays empty, and only the
		// module files are served.
		List<ResourceProvider> l = new ArrayList<ResourceProvider>();
		ApplicationEx app = ApplicationEx.getInstance();
		if(app!=null) {
			for(Object o: app.findServices(ResourceProvider.class.getName())) {
				l.add((ResourceProvider)o);
			}
		}
		return l;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// With no path info after the servlet mapping there is no resource to name, so the answer
		// is 404.
		String path = req.getPathInfo();
		if(path==null || path.length()==0) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			// The first provider returning a resource wins, so the order of the services decides
			// which one answers a path that several could serve.
			for(ResourceProvider p: getResourceProviders()) {
				Resource r = p.getResource(req, path);
				if(r!=null) {
					r.write(req, res);
					return;
				}
			}
			// Paths rejected by isPublicPath are never read and end as 404, just like missing
			// ones.
			InputStream is = AggregatedResourceProvider.isPublicPath(path) ? getServletContext().getResourceAsStream(path) : null;
			if(is==null) {
				throw new PageNotFoundException(path);
			}
			try {
				String mime = getServletContext().getMimeType(path);
				if(mime!=null) {
					res.setContentType(mime);
				}
				StreamUtil.copyStream(is, res.getOutputStream());
			} finally {
				// Closed in finally, even when copying to the response fails.
				StreamUtil.close(is);
			}
		} catch(PageNotFoundException ex) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND, path);
		} catch(PageNotModifiedException ex) {
			// A PageNotModifiedException yields 304, with no body written here.
			res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		}
	}
}
