/*
 * Provides a FacesContext for renderer tests without a servlet container. Servlet context,
 * request, session and response are dynamic proxies that answer from maps. The core configure
 * listener sets up the JSF factories once, in a static servlet context shared by all instances. A
 * test declares components with add, attaches them with build, then calls postback to run the
 * decode, validation, update and application phases over the params map. It calls render to encode
 * a component into one StringWriter, which is emptied after each render.
 */
package com.ibm.xsp.renderkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.faces.FactoryFinder;
import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.LifecycleFactory;
import javax.faces.render.RenderKitFactory;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.ibm.xsp.application.ApplicationFactoryImpl;
import com.ibm.xsp.config.ConfigureCoreListener;
import com.ibm.xsp.page.compiled.AbstractCompiledPage;

/**
 * Faces context made as the module makes it: the core listener reads the libraries' faces-configs,
 * the registered factory wraps the JSF context of a servlet request; a page root answers to "/page.xsp".
 */
public class FacesTestContext {

	/**
	 * Static, so the faces-config files are read only once per JVM; the constructor discards it
	 * when another test has replaced the factories.
	 */
	private static ServletContext servletContext;
	/**
	 * Both the response's PrintWriter and the JSF response writer write into this buffer.
	 */
	private final StringWriter out = new StringWriter();
	public final FacesContext context;
	/**
	 * Created through the application from a registered component type, so tests can cast it to
	 * UIViewRootEx2.
	 */
	public final UIViewRoot root;

	/** A servlet interface answering the named methods with fixed values and keeping its attributes. */
	static Object servletObject(Class<?> type, final Map<String,Object> values) {
		// Each proxy gets its own attribute map, so request, session and servlet context
		// attributes stay apart.
		final Map<String,Object> attrs = new HashMap<String,Object>();
		return Proxy.newProxyInstance(FacesTestContext.class.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				String n = m.getName();
				Object v = values.get(n);
				// Fixed values are checked first; a Collection given for a method returning
				// Enumeration is wrapped anew on each call, so getParameterNames follows the live
				// key set of params.
				if(v!=null) return m.getReturnType()==Enumeration.class ? Collections.enumeration((Collection<?>)v) : v;
				// The "params" map is read at call time, so values put after construction, by
				// postback or directly by a test, are seen by decoding.
				if(n.startsWith("getParameter") && values.containsKey("params")) {
					Map<?,?> pm = (Map<?,?>)values.get("params");
					if(n.equals("getParameterMap")) return pm;
					Object v2 = pm.get(a[0]);
					// Only String values are answered, and any other value gives null;
					// getParameterValues splits on commas, so "a,b" posts two values as a multiple
					// choice would.
					return !(v2 instanceof String) ? null : n.equals("getParameter") ? v2 : ((String)v2).split(",");
				}
				if(n.equals("getAttribute")) return attrs.get(a[0]);
				if(n.equals("setAttribute")) return attrs.put((String)a[0], a[1]);
				if(n.equals("removeAttribute")) return attrs.remove(a[0]);
				if(n.equals("getAttributeNames")) return Collections.enumeration(attrs.keySet());
				// encodeURL and the other encode methods return their argument unchanged, so
				// rendered URLs show plain paths such as /db.nsf/other.xsp.
				if(n.startsWith("encode")) return a[0];
				// Identity hashCode and equals let a proxy work as a map key without recursing
				// into the handler.
				if(n.equals("hashCode")) return System.identityHashCode(p);
				if(n.equals("equals")) return p==a[0];
				if(m.getReturnType()==Enumeration.class) return Collections.enumeration(Collections.emptySet());
				// Any other method answers an empty enumeration, false for boolean, 0 for int and
				// null otherwise.
				return m.getReturnType()==boolean.class ? Boolean.FALSE : m.getReturnType()==int.class ? Integer.valueOf(0) : null;
			}
		});
	}

	/** The parameters of the request, read by the decoding. */
	public final Map<String,Object> params = new HashMap<String,Object>();

	/**
	 * Each instance builds its own request, session and response around the shared servlet
	 * context.
	 */
	public FacesTestContext() throws Exception {
		// The application factory is no longer this module's implementation, for example after
		// another test released the factories.
		if(servletContext!=null && !isConfigured()) {
			// Another test left the factories of the JSF implementation: configure again
			FactoryFinder.releaseFactories();
			servletContext = null;
		}
		if(servletContext==null) {
			servletContext = (ServletContext)servletObject(ServletContext.class, new HashMap<String,Object>());
			// The listener reads the faces-config files and registers the factories that
			// FactoryFinder returns below.
			new ConfigureCoreListener().contextInitialized(new ServletContextEvent(servletContext));
		}
		Map<String,Object> rv = new HashMap<String,Object>();
		rv.put("params", params);
		// A live view of the key set, so names added to params later are listed too.
		rv.put("getParameterNames", params.keySet());
		rv.put("getLocales", Collections.singleton(Locale.US));
		rv.put("getLocale", Locale.US);
		rv.put("getSession", servletObject(HttpSession.class, new HashMap<String,Object>()));
		// Rendered URLs take this context path, which is why expected markup shows links such as
		// /db.nsf/a.css.
		rv.put("getContextPath", "/db.nsf");
		rv.put("getServletPath", "/page.xsp");
		rv.put("getMethod", "POST");
		Object req = servletObject(HttpServletRequest.class, rv);
		Map<String,Object> respv = new HashMap<String,Object>();
		respv.put("getWriter", new PrintWriter(out));
		Object resp = servletObject(HttpServletResponse.class, respv);
		FacesContextFactory f = (FacesContextFactory)FactoryFinder.getFactory(FactoryFinder.FACES_CONTEXT_FACTORY);
		LifecycleFactory lf = (LifecycleFactory)FactoryFinder.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
		context = f.getFacesContext(servletContext, req, resp, lf.getLifecycle(LifecycleFactory.DEFAULT_LIFECYCLE));
		root = (UIViewRoot)context.getApplication().createComponent("com.ibm.xsp.UIViewRootEx2");
		root.setViewId("/page.xsp");
		root.setRenderKitId(RenderKitFactory.HTML_BASIC_RENDER_KIT);
		root.setLocale(Locale.US);
		context.setViewRoot(root);
		RenderKitFactory rkf = (RenderKitFactory)FactoryFinder.getFactory(FactoryFinder.RENDER_KIT_FACTORY);
		// The JSF writer writes into the same buffer as the response's PrintWriter, so output from
		// both ends up in render's result.
		context.setResponseWriter(rkf.getRenderKit(context, root.getRenderKitId()).createResponseWriter(out, "text/html", "UTF-8"));
	}

	private static boolean isConfigured() {
		try {
			// A lookup that throws, such as when no factory is registered, counts as not
			// configured.
			return FactoryFinder.getFactory(FactoryFinder.APPLICATION_FACTORY) instanceof ApplicationFactoryImpl;
		} catch(RuntimeException e) {
			return false;
		}
	}

	/** Declares a component of a registered type in the page, under a parent (the root when null) or as its facet. */
	public UIComponent add(UIComponent parent, String type, String id) {
		return add(parent, null, type, id);
	}
	public UIComponent add(UIComponent parent, String facet, String type, String id) {
		UIComponent c = context.getApplication().createComponent(type);
		c.setId(id);
		// Nothing is attached yet; the entry keeps the parent (the root for null) and the facet
		// name so that build can attach the component later.
		declared.add(new Object[]{parent!=null ? parent : root, facet, c});
		return c;
	}
	/**
	 * Each entry is {parent, facet name or null, component}, kept in declaration order, which
	 * becomes the order of children.
	 */
	private final List<Object[]> declared = new ArrayList<Object[]>();

	/** Builds the declared components into the page as a compiled page does (FacesComponent contents included). */
	public void build() {
		new AbstractCompiledPage() {
			// Returns the existing root, so the view is built onto the same root the tests hold.
			protected UIViewRoot createRoot(FacesContext c) {
				return root;
			}
			@SuppressWarnings("unchecked")
			protected void addChildren(FacesContext c, UIComponent parent, boolean includeFacets) {
				for(Object[] d: declared) {
					// Parents are compared by identity, so an entry only matches the very
					// component it was declared under.
					if(d[0]!=parent) continue;
					if(d[1]==null) parent.getChildren().add(d[2]);
					else if(includeFacets) parent.getFacets().put(d[1], d[2]);
				}
			}
		}.createViewRoot(context);
	}

	/** Posts the page back: the forms with the given parameters, through the phases of a postback request. */
	public void postback(Object... nameValues) {
		// Arguments are read as name and value pairs, and an odd count fails on the last name;
		// params are never cleared, so values from earlier postbacks stay posted.
		for(int i=0; i<nameValues.length; i+=2) params.put((String)nameValues[i], nameValues[i+1]);
		// Every form in the tree, facets included, gets its client id posted as "1", which the
		// standard form decoding needs to treat the form as submitted before its children are
		// processed.
		markForms(root);
		root.processDecodes(context);
		// When a phase calls renderResponse, for example on a failed required check, the remaining
		// phases are skipped as in the JSF lifecycle, so the model is not updated.
		if(context.getRenderResponse()) return;
		root.processValidators(context);
		if(context.getRenderResponse()) return;
		root.processUpdates(context);
		if(context.getRenderResponse()) return;
		root.processApplication(context);
	}
	private void markForms(UIComponent c) {
		if(c instanceof UIForm) params.put(c.getClientId(context), "1");
		for(Iterator<?> it=c.getFacetsAndChildren(); it.hasNext(); ) markForms((UIComponent)it.next());
	}

	/** Renders a component and its children as the render phase does and returns the markup. */
	public String render(UIComponent c) throws Exception {
		encode(c);
		// Without the flush, output still held by the response writer would be missing from the
		// buffer.
		context.getResponseWriter().flush();
		String s = out.toString();
		// Emptying the buffer keeps one render's markup out of the next, but anything written
		// between renders still shows up in the next result.
		out.getBuffer().setLength(0);
		return s;
	}

	private void encode(UIComponent c) throws Exception {
		// An unrendered component is skipped together with all of its children.
		if(!c.isRendered()) return;
		c.encodeBegin(context);
		// A component that renders its own children encodes them itself; otherwise each child is
		// encoded in turn by recursion.
		if(c.getRendersChildren()) {
			c.encodeChildren(context);
		} else {
			for(Iterator<?> it=c.getChildren().iterator(); it.hasNext(); ) encode((UIComponent)it.next());
		}
		c.encodeEnd(context);
	}
}
