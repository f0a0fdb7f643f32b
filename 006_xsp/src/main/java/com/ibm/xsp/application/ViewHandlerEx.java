package com.ibm.xsp.application;

import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.TypedUtil;
import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.ajax.RenderCallback;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.FacesContextExImpl;
import com.ibm.xsp.page.FacesPage;
import com.ibm.xsp.page.PageNotFoundException;
import com.ibm.xsp.page.VirtualPageTransformer;
import com.ibm.xsp.page.compiled.CompiledPageDispatcher;
import com.ibm.xsp.page.compiled.DispatcherParameter;
import com.ibm.xsp.page.compiled.PageToClassNameUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;

import javax.faces.application.StateManager;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.faces.render.RenderKitFactory;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;

/**
 * View handler (named in core-faces-config.xml) creating the views from the compiled pages of the
 * application and rendering them directly.
 */
public class ViewHandlerEx extends ViewHandler {

	private final ViewHandler _delegate;

	public ViewHandlerEx(ViewHandler delegate) {
		this._delegate = delegate;
	}

	public ViewHandler getDelegate() {
		return _delegate;
	}

	/**
	 * Gives the page name that the virtual page transformers map this one to.
	 */
	protected String transformPageName(FacesContext context, String pageName) {
		ApplicationEx app = ApplicationEx.getInstance(context);
		if(app!=null) {
			// The first transformer that claims the page wins, in the order findServices gives;
			// with no application or no match the name is unchanged.
			for(Object o: app.findServices(VirtualPageTransformer.class.getName())) {
				VirtualPageTransformer t = (VirtualPageTransformer)o;
				if(t.isVirtualPage(context, pageName)) {
					return t.transformPageName(context, pageName);
				}
			}
		}
		return pageName;
	}

	/**
	 * Loads the compiled page of a page name, or throws PageNotFoundException.
	 */
	protected FacesPage loadPage(FacesContext context, String pageName, Locale locale) {
		// Each page is a compiled class. A missing class throws PageNotFoundException; a class
		// that cannot be instantiated throws FacesExceptionEx. A new dispatcher is made on every
		// call.
		String className = PageToClassNameUtil.getClassNameForPage(pageName);
		Class<?> c;
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			// The context class loader comes first, since the page classes belong to the
			// application.
			c = cl!=null ? cl.loadClass(className) : Class.forName(className);
		} catch(ClassNotFoundException ex) {
			throw new PageNotFoundException(pageName, ex);
		}
		try {
			CompiledPageDispatcher dispatcher = (CompiledPageDispatcher)c.newInstance();
			dispatcher.init(new DispatcherParameter(pageName));
			return dispatcher.loadPage(context, pageName, locale);
		} catch(InstantiationException ex) {
			throw new FacesExceptionEx(ex);
		} catch(IllegalAccessException ex) {
			throw new FacesExceptionEx(ex);
		}
	}

	@Override
	public UIViewRoot createView(FacesContext context, String viewId) {
		// The locale is needed by loadPage and is then set on the root, so both use the same one.
		Locale locale = calculateLocale(context);
		String pageName = transformPageName(context, viewId);
		FacesPage page = loadPage(context, pageName, locale);
		UIViewRoot root = page.createViewRoot(context);
		// The root keeps the requested view id, not the transformed page name, so the state keys
		// and postbacks use the id the browser asked for.
		root.setViewId(viewId);
		root.setLocale(locale);
		root.setRenderKitId(calculateRenderKitId(context));
		return root;
	}

	/**
	 * Restores the view instance named by the unique view id the request sends back ($$viewid);
	 * without one (a GET, a link) there is none to restore, so a new view is created.
	 */
	@Override
	public UIViewRoot restoreView(FacesContext context, String viewId) {
		String uniqueViewId = UniqueViewIdManager.getRequestUniqueViewId(context);
		// Returning null makes JSF create a new view.
		if(StringUtil.isEmpty(uniqueViewId)) {
			return null;
		}
		StateManager sm = context.getApplication().getStateManager();
		// Same key as UniqueViewIdManager.getViewKey, viewId followed by the unique id.
		return sm.restoreView(context, viewId+uniqueViewId, calculateRenderKitId(context));
	}

	/**
	 * Sets the response writer of the context on the servlet response.
	 */
	public void doInitRender(FacesContext context) throws IOException {
		ApplicationEx app = ApplicationEx.getInstance(context);
		// A missing or empty property falls back to utf-8.
		String charset = app!=null ? app.getProperty("xsp.html.page.encoding", null) : null; //$NON-NLS-1$
		if(StringUtil.isEmpty(charset)) {
			charset = "utf-8"; //$NON-NLS-1$
		}
		ServletResponse res = (ServletResponse)context.getExternalContext().getResponse();
		// A type set by the component answering the request (e.g. the XML of a type-ahead) stays
		if(res.getContentType()==null) {
			res.setContentType("text/html;charset="+charset); //$NON-NLS-1$
		}
		Writer w = res.getWriter();
		RenderKitFactory rkf = (RenderKitFactory)javax.faces.FactoryFinder.getFactory(javax.faces.FactoryFinder.RENDER_KIT_FACTORY);
		// The render kit of the current view is used when it has one; otherwise the cookie or the
		// delegate decides.
		String rkId = context.getViewRoot()!=null ? context.getViewRoot().getRenderKitId() : null;
		RenderKit rk = rkf.getRenderKit(context, rkId!=null ? rkId : calculateRenderKitId(context));
		// The writer always gets "text/html", even when the response type was set to something
		// else.
		ResponseWriter rw = rk.createResponseWriter(w, "text/html", charset); //$NON-NLS-1$
		context.setResponseWriter(rw);
	}

	/**
	 * The page is written by the renderer of its root, which renders the markup of the view; a
	 * partial refresh writes only the markup of its component, with the scripts it adds.
	 */
	@Override
	public void renderView(FacesContext context, UIViewRoot viewRoot) throws IOException {
		// every render response phase tells the request listeners first (a restored document checks it is still valid)
		if(context instanceof FacesContextExImpl) {
			((FacesContextExImpl)context).notifyBeforeRenderingPhase();
		}
		// Only a UIViewRootEx renders partially; any other root renders the full page even on an
		// AJAX request. The partial path does not call doInitRender here.
		if(viewRoot instanceof UIViewRootEx && AjaxUtil.isAjaxPartialRefresh(context)) {
			AjaxUtil.renderMarkup(context, PARTIAL_REFRESH, true);
		} else {
			doInitRender(context);
			FacesUtil.renderComponent(context, viewRoot);
		}
		// Output is flushed before the view is saved; the save also runs after a partial refresh.
		context.getResponseWriter().flush();
		// Keep the view for the next requests
		context.getApplication().getStateManager().saveSerializedView(context);
	}


	// The refreshed component collects its own scripts (UIViewRootEx2._invokePartialRefresh)
	private static final RenderCallback PARTIAL_REFRESH = new RenderCallback() {
		public boolean isRenderScript(FacesContext context) {
			// false: the partial render writes only markup, and the scripts come from the
			// refreshed component.
			return false;
		}
	};

	@Override
	public Locale calculateLocale(FacesContext context) {
		return _delegate.calculateLocale(context);
	}

	/**
	 * The render kit named by the cookie the desktop client's browser sets, when it is registered.
	 */
	@Override
	public String calculateRenderKitId(FacesContext context) {
		// A cookie value that is not a registered render kit id (exact, case-sensitive match) is
		// ignored and the delegate decides.
		Cookie c = TypedUtil.getRequestCookieMap(context.getExternalContext()).get("com.ibm.xsp.renderkit-id"); //$NON-NLS-1$
		if(c!=null) {
			RenderKitFactory rkf = (RenderKitFactory)javax.faces.FactoryFinder.getFactory(javax.faces.FactoryFinder.RENDER_KIT_FACTORY);
			for(Iterator<?> it=rkf.getRenderKitIds(); it.hasNext(); ) {
				if(it.next().equals(c.getValue())) {
					return c.getValue();
				}
			}
		}
		return _delegate.calculateRenderKitId(context);
	}

	@Override
	public String getActionURL(FacesContext context, String viewId) {
		return _delegate.getActionURL(context, viewId);
	}

	/**
	 * The resources shared by every application (/.ibmxspres/...) are served from the server root,
	 * not from the application.
	 */
	@Override
	public String getResourceURL(FacesContext context, String path) {
		// Returned as is, with no context path in front.
		if(path.startsWith("/.ibmxspres/")) { //$NON-NLS-1$
			return path;
		}
		return _delegate.getResourceURL(context, path);
	}

	/**
	 * Nothing is written in the page: the view state stays on the server.
	 */
	@Override
	public void writeState(FacesContext context) throws IOException {
	}
}
