/*
 * Builds one shared servlet module for tests and hands out proxy-backed requests, responses and
 * faces contexts over it. getServletContext creates the temporary module folder, a session proxy
 * and a small Dojo folder once, then re-runs the core configuration listener whenever the
 * registered application factory is not the one it recorded. request and response wrap maps of
 * fixed data in dynamic proxies whose one handler answers servlet calls by method name, and
 * createContext joins them with a faces context from the configured factory. The static state is
 * shared by every caller in the JVM, and getDojoDirectory and request call getServletContext first
 * so that state exists before they use it.
 */
package com.ibm.xsp.context;

import com.ibm.xsp.application.ApplicationFactoryImpl;
import com.ibm.xsp.config.ConfigureCoreListener;
import com.ibm.xsp.domino.context.DominoDojo;
import com.ibm.xsp.servlet.local.LocalServletContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.faces.FactoryFinder;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.LifecycleFactory;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Test support for the servlet side of a web module (the page-level tests use
 * com.ibm.xsp.renderkit.FacesTestContext): a module configured as the program does it
 * (ConfigureCoreListener) whose files are read from a folder, the server's Dojo library, in-memory
 * requests with a method, parameters or a body, responses writing into a buffer, and faces
 * contexts made by the configured factory over them.
 */
public class FacesTestSupport {

	/**
	 * Null until the first getServletContext call, then the one module for the whole JVM, which
	 * every proxy returns from getServletContext.
	 */
	private static ServletContext servletContext;
	/**
	 * One session proxy for all requests, so session attributes set in one request are seen by the
	 * next.
	 */
	private static HttpSession session;
	/**
	 * Set together with servletContext, so it is null until the module has been created.
	 */
	private static File dojoDirectory;

	/**
	 * The configured module. It is configured again when a test in the same JVM has replaced the
	 * factories of the JSF implementation with its own.
	 */
	public static synchronized ServletContext getServletContext() throws Exception {
		// Creation runs once; the method is synchronized so two threads cannot each make a module.
		if(servletContext==null) {
			servletContext = new LocalServletContext(Files.createTempDirectory("xsptest").toFile(), new Hashtable<String,String>());
			// The attributes map backs get/set/removeAttribute; with null data only attribute and
			// generic methods can answer.
			session = (HttpSession)proxy(HttpSession.class, new HashMap<String,Object>(), null);
			// The Dojo library of the server, as the platform installs it
			File js = Files.createTempDirectory("xspjs").toFile();
			// The folder js/dojo-1.6.1 with a one-line dojo/dojo.js is what the factory installed
			// over js is given to find.
			dojoDirectory = new File(js, "dojo-1.6.1");
			new File(dojoDirectory, "dojo").mkdirs();
			Files.write(new File(dojoDirectory, "dojo/dojo.js").toPath(), "var dojo={};".getBytes("UTF-8"));
			// The factory is installed over js before the libraries are initialised, so
			// initialisation sees this folder.
			DominoDojo.installDominoFactory(js);
			DojoLibraryFactory.initializeLibraries();
		}
		Object f;
		// getFactory throws when no application factory is registered; that case is treated as
		// null so configuration runs.
		try {
			f = FactoryFinder.getFactory(FactoryFinder.APPLICATION_FACTORY);
		} catch(RuntimeException ex) {
			f = null;
		}
		// Compared by identity: on the first call the attribute is null, so configuration runs; a
		// later call with the same factory skips it, and a different or foreign factory forces it
		// again.
		if(!(f instanceof ApplicationFactoryImpl) || servletContext.getAttribute(CONFIGURED)!=f) {
			// Only a factory of another implementation is released; a null one has nothing to
			// release, and an unrecorded ApplicationFactoryImpl is configured over without
			// releasing.
			if(f!=null && !(f instanceof ApplicationFactoryImpl)) {
				FactoryFinder.releaseFactories();
			}
			new ConfigureCoreListener().contextInitialized(new ServletContextEvent(servletContext));
			// The factory made by this configuration is recorded so the next call can tell whether
			// it was replaced.
			servletContext.setAttribute(CONFIGURED, FactoryFinder.getFactory(FactoryFinder.APPLICATION_FACTORY));
		}
		return servletContext;
	}
	private static final String CONFIGURED = "test.configured"; //$NON-NLS-1$

	/** Folder of the default Dojo library (1.6.1). */
	public static File getDojoDirectory() throws Exception {
		getServletContext();
		return dojoDirectory;
	}

	/** A faces context of the module, made by the configured factory, for a GET of path writing into out. */
	public static FacesContextEx createContext(String path, ByteArrayOutputStream out) throws Exception {
		// The factories are looked up before getServletContext runs as an argument below, so they
		// are those already registered at this point.
		FacesContextFactory f = (FacesContextFactory)FactoryFinder.getFactory(FactoryFinder.FACES_CONTEXT_FACTORY);
		LifecycleFactory lf = (LifecycleFactory)FactoryFinder.getFactory(FactoryFinder.LIFECYCLE_FACTORY);
		// A GET with no parameters, no content type and no body.
		return (FacesContextEx)f.getFacesContext(getServletContext(), request("GET", path, new HashMap<String,String>(), null, null),
				response(out), lf.getLifecycle(LifecycleFactory.DEFAULT_LIFECYCLE));
	}

	/** Request of this method and path (servlet path), with these parameters (query) or this body. */
	public static HttpServletRequest request(String method, String path, Map<String,String> params, String contentType, byte[] body) throws Exception {
		getServletContext();
		// The handler reads these keys by name; params must be non-null, because getParameter and
		// the other parameter methods use it without a check.
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("method", method);
		m.put("path", path);
		m.put("params", params);
		m.put("contentType", contentType);
		// A missing body becomes an empty array, so getContentLength returns 0 and the input
		// stream is empty instead of null.
		m.put("body", body!=null ? body : new byte[0]);
		return (HttpServletRequest)proxy(HttpServletRequest.class, new HashMap<String,Object>(), m);
	}

	/** Response writing its body into out; headers and status are kept in the map under their names and "status". */
	public static HttpServletResponse response(ByteArrayOutputStream out) {
		// The same map later receives "status" and the headers set on the response.
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("out", out);
		return (HttpServletResponse)proxy(HttpServletResponse.class, new HashMap<String,Object>(), m);
	}

	/**
	 * Dispatches on the method name only, so overloads with the same name share one answer; any
	 * method not listed returns 0, false or null by return type, so primitive returns never unbox
	 * null.
	 */
	private static Object proxy(Class<?> type, final Map<String,Object> attributes, final Map<String,Object> data) {
		// A one-element array so the anonymous handler can change the encoding; each proxy has its
		// own.
		final String[] encoding = new String[1];
		return Proxy.newProxyInstance(FacesTestSupport.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			// Created lazily and kept, so repeated getWriter or getOutputStream calls return the
			// same object and the input stream keeps its read position.
			PrintWriter writer;
			ServletOutputStream stream;
			ByteArrayInputStream in;
			@SuppressWarnings("unchecked")
			public Object invoke(Object p, Method method, Object[] args) throws Throwable {
				String n = method.getName();
				// Only request data holds "params"; for responses it is null, and for the session
				// data itself is null.
				Map<String,String> params = data!=null ? (Map<String,String>)data.get("params") : null;
				if(n.equals("getAttribute")) return attributes.get(args[0]);
				// A null value removes the attribute instead of storing null.
				if(n.equals("setAttribute")) { if(args[1]==null) attributes.remove(args[0]); else attributes.put((String)args[0], args[1]); return null; }
				if(n.equals("removeAttribute")) { attributes.remove(args[0]); return null; }
				if(n.equals("getAttributeNames")) return Collections.enumeration(attributes.keySet());
				if(n.equals("getId")) return "test";
				if(n.equals("getSession")) return session;
				if(n.equals("getMethod")) return data.get("method");
				if(n.equals("getServletPath")) return data.get("path");
				// The path is prefixed with the fixed context path: a path of /a.xsp gives
				// /app.nsf/a.xsp.
				if(n.equals("getRequestURI")) return "/app.nsf"+data.get("path");
				if(n.equals("getRequestURL")) return new StringBuffer("http://localhost/app.nsf"+data.get("path"));
				if(n.equals("getContextPath")) return "/app.nsf";
				if(n.equals("getScheme")) return "http";
				if(n.equals("getServerName")) return "localhost";
				if(n.equals("getServerPort")) return Integer.valueOf(80);
				if(n.equals("getProtocol")) return "HTTP/1.1";
				if(n.equals("getParameter")) return params.get(args[0]);
				// Parameters are single-valued: each name yields a one-element array, an unknown
				// name null.
				if(n.equals("getParameterValues")) return params.containsKey(args[0]) ? new String[] { params.get(args[0]) } : null;
				if(n.equals("getParameterNames")) return Collections.enumeration(params.keySet());
				if(n.equals("getParameterMap")) { Map<String,String[]> r = new HashMap<String,String[]>(); for(Map.Entry<String,String> e: params.entrySet()) r.put(e.getKey(), new String[] { e.getValue() }); return r; }
				if(n.equals("getContentType")) return data.get("contentType");
				if(n.equals("getContentLength")) return Integer.valueOf(((byte[])data.get("body")).length);
				// Content-Type is answered from the request's content type; any other header is
				// read under "header:" plus its name, which request() never sets, so those return
				// null.
				if(n.equals("getHeader")) return "Content-Type".equalsIgnoreCase((String)args[0]) ? data.get("contentType") : data.get("header:"+args[0]);
				if(n.equals("getHeaders") || n.equals("getHeaderNames")) return Collections.enumeration(Collections.emptyList());
				if(n.equals("getCookies")) return null;
				if(n.equals("getLocale")) return Locale.ENGLISH;
				if(n.equals("getLocales")) return Collections.enumeration(Collections.singletonList(Locale.ENGLISH));
				if(n.equals("getCharacterEncoding")) return encoding[0];
				if(n.equals("setCharacterEncoding")) { encoding[0] = (String)args[0]; return null; }
				if(n.equals("getInputStream")) {
					// The byte stream is made once per request, so every wrapper returned reads
					// the same bytes only once.
					if(in==null) in = new ByteArrayInputStream((byte[])data.get("body"));
					return new ServletInputStream() { public int read() { return in.read(); } };
				}
				if(n.equals("getOutputStream") || n.equals("getWriter")) {
					final ByteArrayOutputStream out = (ByteArrayOutputStream)data.get("out");
					// Both the stream and the writer end in out; the writer encodes UTF-8 over the
					// same stream and flushes on println.
					if(stream==null) stream = new ServletOutputStream() { public void write(int b) { out.write(b); } };
					if(n.equals("getOutputStream")) return stream;
					if(writer==null) writer = new PrintWriter(new java.io.OutputStreamWriter(stream, "UTF-8"), true);
					return writer;
				}
				// setStatus and sendError both store their first argument, the code, under
				// "status".
				if(n.equals("setStatus") || n.equals("sendError")) { data.put("status", args[0]); return null; }
				// setContentType is stored under "Content-Type"; addHeader overwrites like
				// setHeader, so only the last value of a name is kept.
				if(n.equals("setHeader") || n.equals("addHeader") || n.equals("setContentType")) { data.put(n.equals("setContentType") ? "Content-Type" : (String)args[0], n.equals("setContentType") ? args[0] : args[1]); return null; }
				if(n.equals("encodeURL") || n.equals("encodeRedirectURL") || n.equals("encodeUrl")) return args[0];
				if(n.equals("isCommitted") || n.equals("isNew") || n.equals("isSecure") || n.equals("isUserInRole")) return Boolean.FALSE;
				if(n.equals("getServletContext")) return servletContext;
				// The Object methods work by identity, so a proxy can serve as a map key and
				// equals only itself.
				if(n.equals("hashCode")) return Integer.valueOf(System.identityHashCode(p));
				if(n.equals("equals")) return Boolean.valueOf(p==args[0]);
				if(n.equals("toString")) return "test "+method.getDeclaringClass().getSimpleName();
				if(method.getReturnType()==Integer.TYPE) return Integer.valueOf(0);
				if(method.getReturnType()==Long.TYPE) return Long.valueOf(0);
				if(method.getReturnType()==Boolean.TYPE) return Boolean.FALSE;
				return null;
			}
		});
	}
}
