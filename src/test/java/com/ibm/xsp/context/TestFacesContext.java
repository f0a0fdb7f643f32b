package com.ibm.xsp.context;

import java.io.File;
import java.util.Hashtable;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.ApplicationFactory;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.xsp.application.ApplicationExImpl;
import com.ibm.xsp.servlet.local.LocalServletContext;
import com.sun.faces.context.ExternalContextImpl;
import com.sun.faces.context.FacesContextImpl;

/**
 * The runtime faces context of a request to an application whose files are in a folder, without a
 * servlet container: LocalServletContext, the JSF implementation's external and faces contexts,
 * wrapped in FacesContextExImpl with an ApplicationExImpl (over no JSF application).
 */
public class TestFacesContext {

	private static Application s_application;

	public static class AppFactory extends ApplicationFactory {
		public Application getApplication() {
			return s_application;
		}
		public void setApplication(Application application) {
			s_application = application;
		}
	}

	public static FacesContextExImpl create(File appRoot, HttpServletRequest request, HttpServletResponse response) throws Exception {
		FactoryFinder.releaseFactories();
		FactoryFinder.setFactory(FactoryFinder.APPLICATION_FACTORY, AppFactory.class.getName());
		FactoryFinder.setFactory(FactoryFinder.RENDER_KIT_FACTORY, "com.sun.faces.renderkit.RenderKitFactoryImpl");
		s_application = new ApplicationExImpl(null);
		LocalServletContext servletContext = new LocalServletContext(appRoot, new Hashtable<Object,Object>());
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
		return new FacesContextExImpl(new FacesContextImpl(new ExternalContextImpl(servletContext, request, response), lifecycle));
	}
}
