// Stand-in for the application runtime's component module (com.ibm.designer.runtime.domino.adapter): one web application served by an HttpService.
package com.ibm.designer.runtime.domino.adapter;

import com.ibm.designer.runtime.domino.adapter.servlet.LCDAdapterHttpServletRequest;
import com.ibm.designer.runtime.domino.adapter.servlet.LCDAdapterHttpServletResponse;
import com.ibm.designer.runtime.domino.adapter.servlet.LCDAdapterHttpSession;
import com.ibm.designer.runtime.domino.adapter.servlet.LCDAdapterServletContext;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionListener;

/**
 * A web application: its servlet context, sessions, servlets and static resources. Requests
 * come from the HttpService through doService; the module finds the servlet for the path (or a
 * static resource) and runs it with the module class loader as context class loader.
 */
public abstract class ComponentModule {

	/** Thrown by doService when the module must be destroyed and loaded again. */
	public static class RestartModuleSignal extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** The request/response pair while a static resource is written. */
	public static class ServletInvoker {
		private HttpServletRequest request;
		private HttpServletResponse response;
		public ServletInvoker(HttpServletRequest request, HttpServletResponse response) {
			this.request = request;
			this.response = response;
		}
		public HttpServletRequest getRequest() {
			return request;
		}
		public HttpServletResponse getResponse() {
			return response;
		}
		public void setHeader(String name, String value) {
			response.setHeader(name, value);
		}
		public void setContentLength(int length) {
			response.setContentLength(length);
		}
		public OutputStream getOutputStream() throws IOException {
			return response.getOutputStream();
		}
	}

	private static final long MINUTE = 60L*1000L;

	private HttpService service;
	private String moduleName;
	private LCDAdapterServletContext servletContext;
	private Hashtable<String,Object> servletContextAttributes = new Hashtable<String,Object>();
	private Map<String,LCDAdapterHttpSession> sessions = Collections.synchronizedMap(new HashMap<String,LCDAdapterHttpSession>());
	private EventListener[] eventListeners;
	private HttpSessionListener[] sessionListeners;
	private List<IServletFactory> servletFactories;
	private boolean persistentSessions = true;
	private long applicationTimeoutMs = 30*MINUTE;
	private int sessionTimeout = 30*60; // seconds
	private long lastModuleAccess = System.currentTimeMillis();
	private long lastRefresh;
	private boolean initialized;
	private boolean destroyed;

	protected ComponentModule(LCDEnvironment environment, HttpService service, String moduleName, boolean enabled) {
		this.service = service;
		this.moduleName = moduleName;
	}

	public HttpService getHttpService() {
		return service;
	}

	public String getModuleName() {
		return moduleName;
	}

	/** True once destroyModule has run. */
	public boolean isDestroyed() {
		return destroyed;
	}

	// ==============================================================
	// Life cycle
	// ==============================================================

	/**
	 * Creates the servlet context, runs doInitModule, then tells the context listeners.
	 */
	public void initModule() {
		if(servletContext==null) {
			servletContext = createServletContext();
		}
		doInitModule();
		eventListeners = createEventListeners();
		sessionListeners = createSessionListeners();
		lastRefresh = System.currentTimeMillis();
		initialized = true;
		if(eventListeners!=null) {
			ClassLoader old = pushClassLoader();
			try {
				ServletContextEvent ev = new ServletContextEvent(servletContext);
				for(int i=0; i<eventListeners.length; i++) {
					if(eventListeners[i] instanceof ServletContextListener) {
						((ServletContextListener)eventListeners[i]).contextInitialized(ev);
					}
				}
			} finally {
				popClassLoader(old);
			}
		}
	}

	/**
	 * Ends the sessions, tells the context listeners (in reverse order), both in the module's class
	 * loader, then runs doDestroyModule.
	 */
	public void destroyModule() {
		List<LCDAdapterHttpSession> l;
		synchronized(sessions) {
			l = new ArrayList<LCDAdapterHttpSession>(sessions.values());
			sessions.clear();
		}
		ClassLoader old = pushClassLoader();
		try {
			for(LCDAdapterHttpSession s: l) {
				s.invalidate();
			}
			if(initialized && eventListeners!=null) {
				ServletContextEvent ev = new ServletContextEvent(servletContext);
				for(int i=eventListeners.length-1; i>=0; i--) {
					if(eventListeners[i] instanceof ServletContextListener) {
						((ServletContextListener)eventListeners[i]).contextDestroyed(ev);
					}
				}
			}
		} finally {
			popClassLoader(old);
		}
		initialized = false;
		destroyed = true;
		doDestroyModule();
	}

	protected abstract void doInitModule();
	protected abstract void doDestroyModule();
	public abstract boolean shouldRefresh();
	public abstract boolean refresh();
	public abstract ClassLoader getModuleClassLoader();
	public abstract InputStream getResourceAsStream(String name);
	public abstract boolean getResourceAsStream(OutputStream os, String name);
	public abstract Set<String> getResourcePaths(String path);
	public abstract URL getResource(String resource) throws MalformedURLException;
	public abstract ServletMatch getServlet(String path) throws ServletException;

	public EventListener[] createEventListeners() {
		return null;
	}

	public HttpSessionListener[] createSessionListeners() {
		return null;
	}

	public HttpSessionListener[] getSessionListeners() {
		return sessionListeners;
	}

	protected LCDAdapterServletContext createServletContext() {
		return new LCDAdapterServletContext(this, new Hashtable<String,String>());
	}

	public ServletContext getServletContext() {
		if(servletContext==null) {
			servletContext = createServletContext();
		}
		return servletContext;
	}

	public Hashtable<String,Object> getServletContextAttributes() {
		return servletContextAttributes;
	}

	/** The application scope: the servlet context attributes. */
	public Map<String,Object> getAttributes() {
		return servletContextAttributes;
	}

	// ==============================================================
	// Timeouts
	// ==============================================================

	public void updateLastModuleAccess() {
		lastModuleAccess = System.currentTimeMillis();
	}

	public long getLastModuleAccess() {
		return lastModuleAccess;
	}

	public long getLastRefresh() {
		return lastRefresh;
	}

	/** Minutes. */
	public void setApplicationTimeout(int minutes) {
		applicationTimeoutMs = minutes*MINUTE;
	}

	public long getApplicationTimeoutMs() {
		return applicationTimeoutMs;
	}

	public void setApplicationTimeoutMs(long ms) {
		applicationTimeoutMs = ms;
	}

	/** Minutes. */
	public void setSessionTimeout(int minutes) {
		sessionTimeout = minutes*60;
	}

	public boolean isPersistentSessions() {
		return persistentSessions;
	}

	public void setPersistentSessions(boolean persistentSessions) {
		this.persistentSessions = persistentSessions;
	}

	public boolean isExpired(long now) {
		if(applicationTimeoutMs==Long.MAX_VALUE) {
			return false;
		}
		return lastModuleAccess+applicationTimeoutMs < now;
	}

	/** Ends the sessions not used for longer than their inactive interval. */
	public void checkSessionTimeout(long now) {
		Map<String,LCDAdapterHttpSession> m = getSessions();
		if(m==null) {
			return;
		}
		List<LCDAdapterHttpSession> expired = new ArrayList<LCDAdapterHttpSession>();
		synchronized(m) {
			for(Iterator<LCDAdapterHttpSession> it=m.values().iterator(); it.hasNext(); ) {
				LCDAdapterHttpSession s = it.next();
				if(s.isExpired(now)) {
					expired.add(s);
				}
			}
		}
		for(LCDAdapterHttpSession s: expired) {
			removeSession(s.getId());
		}
	}

	// ==============================================================
	// Sessions
	// ==============================================================

	public Map<String,LCDAdapterHttpSession> getSessions() {
		return sessions;
	}

	public LCDAdapterHttpSession getSession(String sessionId) {
		return sessions.get(sessionId);
	}

	public void addSession(String sessionId, LCDAdapterHttpSession session) {
		sessions.put(sessionId, session);
	}

	/** Removes the session and ends it (its listeners are told, in the module's class loader). */
	public void removeSession(String sessionId) {
		LCDAdapterHttpSession s = sessions.remove(sessionId);
		if(s!=null) {
			ClassLoader old = pushClassLoader();
			try {
				s.invalidate();
			} finally {
				popClassLoader(old);
			}
		}
	}

	/**
	 * The session of the browser session id, created when asked for and missing.
	 */
	public LCDAdapterHttpSession getHttpSession(HttpSessionAdapter adapter, boolean create) {
		if(adapter==null) {
			return null;
		}
		LCDAdapterHttpSession s = getSession(adapter.getId());
		if(s!=null && !s.isValid()) {
			s = null;
		}
		if(s==null && create) {
			s = new LCDAdapterHttpSession(this, adapter.getId(), sessionTimeout);
			addSession(adapter.getId(), s);
			s.fireCreated();
		}
		return s;
	}

	// ==============================================================
	// Request processing
	// ==============================================================

	public void doService(String contextPath, String path, HttpSessionAdapter sessionAdapter, HttpServletRequestAdapter servletRequestAdapter, HttpServletResponseAdapter servletResponseAdapter) throws ServletException, IOException {
		updateLastModuleAccess();
		if(shouldRefresh()) {
			if(!refresh()) {
				throw new RestartModuleSignal();
			}
			lastRefresh = System.currentTimeMillis();
		}
		LCDAdapterHttpServletResponse response = new LCDAdapterHttpServletResponse(servletResponseAdapter);
		ServletMatch match = findServlet(contextPath, path);
		if(match!=null) {
			LCDAdapterHttpServletRequest request = new LCDAdapterHttpServletRequest(this, servletRequestAdapter, sessionAdapter, contextPath, match.getServletPath(), match.getPathInfo());
			invokeServlet(match.getServlet(), request, response);
			response.finish();
			return;
		}
		LCDAdapterHttpServletRequest request = new LCDAdapterHttpServletRequest(this, servletRequestAdapter, sessionAdapter, contextPath, path, null);
		serveResource(path, request, response);
		response.finish();
	}

	private ServletMatch findServlet(String contextPath, String path) throws ServletException {
		if(hasServletFactories()) {
			List<IServletFactory> factories = getServletFactories();
			for(int i=0; i<factories.size(); i++) {
				ServletMatch m = factories.get(i).getServletMatch(contextPath, path);
				if(m!=null) {
					return m;
				}
			}
		}
		return getServlet(path);
	}

	/** The servlet factories registered as services (META-INF/services) for the module class loader. */
	protected synchronized List<IServletFactory> getServletFactories() {
		if(servletFactories==null) {
			servletFactories = new ArrayList<IServletFactory>();
			ClassLoader cl = getModuleClassLoader();
			Iterator<IServletFactory> it = ServiceLoader.load(IServletFactory.class, cl!=null ? cl : getClass().getClassLoader()).iterator();
			while(true) {
				try {
					if(!it.hasNext()) {
						break;
					}
					IServletFactory f = it.next();
					f.init(this);
					servletFactories.add(f);
				} catch(ServiceConfigurationError e) {
					// A factory that cannot be loaded is skipped
					e.printStackTrace();
				}
			}
		}
		return servletFactories;
	}

	public boolean hasServletFactories() {
		return false;
	}

	/**
	 * Writes a static resource of the module with its type and cache headers; 304 when the
	 * browser copy is recent, 404 when there is none or it is under WEB-INF or META-INF.
	 */
	protected void serveResource(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String resName = path.startsWith("/") ? path.substring(1) : path;
		String top = resName.replaceAll("^(\\.?/+)+", "").toUpperCase(Locale.ENGLISH)+"/";
		if(top.startsWith("WEB-INF/") || top.startsWith("META-INF/")) {
			// The private folders of a web application are not served
			response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}
		if(resName.length()>0 && getResource(resName)==null && getResource(resName+".js")!=null) {
			resName += ".js"; // a client script library is served by its title, without the extension its path has
		}
		if(resName.length()==0 || resName.endsWith("/") || getResource(resName)==null) {
			if(hasBundleResource()) {
				String bundlePath = processResourcePath(path);
				ClassLoader cl = getModuleClassLoader();
				InputStream is = (cl!=null && bundlePath!=null && bundlePath.length()>1) ? cl.getResourceAsStream(bundlePath.substring(1)) : null;
				if(is!=null && !bundlePath.endsWith(".class")) {
					try {
						setContentType(response, bundlePath);
						copy(is, response.getOutputStream());
					} finally {
						is.close();
					}
					return;
				}
			}
			response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}
		if(isResourcesCache()) {
			long since;
			try {
				since = request.getDateHeader("If-Modified-Since");
			} catch(IllegalArgumentException ex) {
				since = -1; // not a date: ignored
			}
			// An HTTP date holds whole seconds: modified means after the end of that second
			if(since>0 && !isResourcesModifiedSince(resName, since+999)) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			response.setDateHeader("Last-Modified", getLastRefresh());
			long expires = getResourcesExpireTime(resName);
			if(expires>0) {
				response.setDateHeader("Expires", System.currentTimeMillis()+expires);
			}
		}
		setContentType(response, resName);
		writeResourceContent(new ServletInvoker(request, response), resName);
	}

	private void setContentType(HttpServletResponse response, String name) {
		String type = getServletContext().getMimeType(name);
		if(type!=null) {
			response.setContentType(type);
		}
	}

	protected void writeResourceContent(ServletInvoker invoker, String resName) throws IOException {
		InputStream is = getResourceAsStream(resName);
		if(is==null) {
			invoker.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND, resName);
			return;
		}
		try {
			copy(is, invoker.getOutputStream());
		} finally {
			is.close();
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] b = new byte[8192];
		for(int n=is.read(b); n>0; n=is.read(b)) {
			os.write(b, 0, n);
		}
	}

	protected boolean supportsGzip(ServletInvoker invoker) {
		Enumeration<?> e = invoker.getRequest().getHeaders("Accept-Encoding");
		while(e!=null && e.hasMoreElements()) {
			String s = (String)e.nextElement();
			if(s!=null && s.toLowerCase().indexOf("gzip")>=0) {
				return true;
			}
		}
		return false;
	}

	/** Text resources of more than 1KB are compressed. */
	protected boolean shouldGZip(String resName, int length) {
		if(length<1024) {
			return false;
		}
		String n = resName.toLowerCase();
		return n.endsWith(".js") || n.endsWith(".css") || n.endsWith(".html") || n.endsWith(".htm")
			|| n.endsWith(".txt") || n.endsWith(".xml") || n.endsWith(".json");
	}

	public boolean isResourcesCache() {
		return false;
	}

	public boolean isResourcesModifiedSince(String name, long ts) {
		return true;
	}

	public long getResourcesExpireTime(String name) {
		return 0;
	}

	public boolean hasBundleResource() {
		return false;
	}

	protected String processResourcePath(String path) {
		return path;
	}

	/** The page served for the bare module URL. */
	public String getWelcomePage() {
		return getHomePage();
	}

	public String getHomePage() {
		return null;
	}

	/** Runs the servlet with the module class loader as the thread's context class loader. */
	protected void invokeServlet(Servlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ClassLoader old = pushClassLoader();
		try {
			servlet.service(request, response);
		} finally {
			popClassLoader(old);
		}
	}

	// ==============================================================
	// Servlets
	// ==============================================================

	public Servlet createServlet(String className, String servletName, Map<String,String> params) throws ServletException {
		try {
			ClassLoader cl = getModuleClassLoader();
			Class<?> c = cl!=null ? cl.loadClass(className) : Class.forName(className);
			return createServlet(c, servletName, params);
		} catch(ClassNotFoundException ex) {
			throw new ServletException(ex);
		}
	}

	public Servlet createServlet(Class<?> servletClass, final String servletName, final Map<String,String> params) throws ServletException {
		ClassLoader old = pushClassLoader();
		try {
			Servlet servlet = (Servlet)servletClass.newInstance();
			servlet.init(new ServletConfig() {
				public String getServletName() {
					return servletName;
				}
				public ServletContext getServletContext() {
					return ComponentModule.this.getServletContext();
				}
				public String getInitParameter(String name) {
					return params!=null ? params.get(name) : null;
				}
				public Enumeration<String> getInitParameterNames() {
					return params!=null ? Collections.enumeration(params.keySet()) : Collections.enumeration(Collections.<String>emptyList());
				}
			});
			return servlet;
		} catch(InstantiationException ex) {
			throw new ServletException(ex);
		} catch(IllegalAccessException ex) {
			throw new ServletException(ex);
		} finally {
			popClassLoader(old);
		}
	}

	private ClassLoader pushClassLoader() {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		ClassLoader cl = getModuleClassLoader();
		if(cl!=null) {
			t.setContextClassLoader(cl);
		}
		return old;
	}

	private void popClassLoader(ClassLoader old) {
		Thread.currentThread().setContextClassLoader(old);
	}
}
