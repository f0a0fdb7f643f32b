package com.ibm.xsp.context;

import java.io.File;
import java.util.Hashtable;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.rules.ExternalResource;

import com.ibm.xsp.application.ApplicationExImpl;
import com.ibm.xsp.servlet.local.LocalServletContext;
import com.sun.faces.context.ExternalContextImpl;
import com.sun.faces.context.FacesContextImpl;

/**
 * The runtime faces context of a request to an application whose files are in a folder, without a
 * servlet container: LocalServletContext, the JSF implementation's external and faces contexts,
 * wrapped in FacesContextExImpl with a new ApplicationExImpl (over no JSF application). As a rule, it
 * releases the context after the test.
 */
public class LocalFacesContextRule extends ExternalResource {

	/**
	 * This builds the faces context of one request over appRoot. after() releases the context
	 * current on the thread.
	 */
	public FacesContextExImpl create(File appRoot, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			// getFactory throws when no render kit factory is registered; the JSF implementation's
			// factory is set then.
			FactoryFinder.getFactory(FactoryFinder.RENDER_KIT_FACTORY);
		} catch(RuntimeException ex) {
			// not configured by another test
			FactoryFinder.setFactory(FactoryFinder.RENDER_KIT_FACTORY, "com.sun.faces.renderkit.RenderKitFactoryImpl");
		}
		// Every getApplication of the context returns this application.
		final Application application = new ApplicationExImpl(null);
		LocalServletContext servletContext = new LocalServletContext(appRoot, new Hashtable<Object,Object>());
		// The lifecycle does nothing, so the context is never run through the phases.
		Lifecycle lifecycle = new Lifecycle() {
			public void addPhaseListener(PhaseListener listener) {
			}
			public void removePhaseListener(PhaseListener listener) {
			}
			public PhaseListener[] getPhaseListeners() {
				return new PhaseListener[0];
			}
			public void execute(FacesContext context) {
			}
			public void render(FacesContext context) {
			}
		};
		return new FacesContextExImpl(new FacesContextImpl(new ExternalContextImpl(servletContext, request, response), lifecycle) {
			@Override
			public Application getApplication() {
				return application;
			}
		});
	}

	@Override
	protected void after() {
		// This also releases a context the test made current itself.
		FacesContext context = FacesContext.getCurrentInstance();
		if(context!=null) {
			context.release();
		}
	}
}
