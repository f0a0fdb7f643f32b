/*
 * Drives the JSF lifecycle for one servlet context, using the faces context and lifecycle
 * factories found through FactoryFinder. init must run before getFacesContext and execute, because
 * they use the factory and lifecycle that it stores. getFacesContext builds a context per request
 * and, for the runtime's own context type, creates its implicit objects. restoreView, execute and
 * render then work on that context.
 */
package com.ibm.xsp.controller;

import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.context.FacesContextExImpl;

import javax.faces.FactoryFinder;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleFactory;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Runs the JSF lifecycle of the requests of one web module.
 */
public class FacesController {

	private final ServletContext servletContext;
	private FacesContextFactory facesContextFactory;
	private Lifecycle lifecycle;

	public FacesController(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void init() {
		facesContextFactory = (FacesContextFactory)FactoryFinder.getFactory(FactoryFinder.FACES_CONTEXT_FACTORY);
		LifecycleFactory lf = (LifecycleFactory)FactoryFinder.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
		lifecycle = lf.getLifecycle(LifecycleFactory.DEFAULT_LIFECYCLE);
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public Lifecycle getLifecycle() {
		return lifecycle;
	}

	public ApplicationEx getApplication() {
		return ApplicationEx.getInstance(null);
	}

	public FacesContext getFacesContext(Object request, Object response) {
		FacesContext context = facesContextFactory.getFacesContext(servletContext, request, response, lifecycle);
		// Only the runtime's own context gets implicit objects; a context of any other type is
		// returned as it is.
		if(context instanceof FacesContextExImpl) {
			((FacesContextExImpl)context).createImplicitObjects();
		}
		return context;
	}

	/**
	 * The view id of a request: servlet path and path info ("/home.xsp").
	 */
	public String getViewId(Object request, Object response) {
		HttpServletRequest req = (HttpServletRequest)request;
		String servletPath = req.getServletPath();
		String pathInfo = req.getPathInfo();
		StringBuilder b = new StringBuilder();
		if(servletPath!=null) {
			b.append(servletPath);
		}
		if(pathInfo!=null) {
			b.append(pathInfo);
		}
		// Example: servlet path "/home.xsp" with no path info gives "/home.xsp"; when both parts
		// are null or empty, the view id is "/".
		return b.length()>0 ? b.toString() : "/"; //$NON-NLS-1$
	}

	/**
	 * Restores the saved view with this id, else creates it, and makes it the view of the context.
	 */
	public void restoreView(FacesContext context, String viewId) {
		ViewHandler vh = context.getApplication().getViewHandler();
		UIViewRoot root = vh.restoreView(context, viewId);
		// A null restore means there is no saved state for this id, so a fresh view is created
		// instead.
		if(root==null) {
			root = vh.createView(context, viewId);
		}
		context.setViewRoot(root);
	}

	/**
	 * Runs the whole lifecycle (execute then render).
	 */
	public void execute(FacesContext context) {
		lifecycle.execute(context);
		// Rendering is skipped when a phase of the execute step marked the response complete.
		if(!context.getResponseComplete()) {
			lifecycle.render(context);
		}
	}

	/**
	 * Renders a view.
	 */
	public void render(FacesContext context, UIViewRoot viewRoot) {
		context.setViewRoot(viewRoot);
		try {
			context.getApplication().getViewHandler().renderView(context, viewRoot);
		} catch(java.io.IOException ex) {
			// The IOException is wrapped in an unchecked exception, so render declares no checked
			// exceptions.
			throw new com.ibm.xsp.FacesExceptionEx(ex);
		}
	}
}
