// Stand-in for the application runtime's servlet request of a module (com.ibm.designer.runtime.domino.adapter.servlet).
package com.ibm.designer.runtime.domino.adapter.servlet;

import com.ibm.designer.runtime.domino.adapter.ComponentModule;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The request as a servlet of the module sees it: the host's raw request with the module's
 * context path, servlet path and path info, the module's session and form parameters parsed from
 * the query string and an url-encoded body.
 */
public class LCDAdapterHttpServletRequest implements HttpServletRequest {

	private static final String ANONYMOUS = "Anonymous";

	private ComponentModule module;
	private HttpServletRequestAdapter adapter;
	private HttpSessionAdapter sessionAdapter;
	private String contextPath;
	private String servletPath;
	private String pathInfo;
	private Map<String,Object> attributes = new HashMap<String,Object>();
	private Map<String,String[]> parameters;
	private String characterEncoding;
	private byte[] body;
	private boolean streamUsed;
	private Principal principal;

	public LCDAdapterHttpServletRequest(ComponentModule module, HttpServletRequestAdapter adapter, HttpSessionAdapter sessionAdapter, String contextPath, String servletPath, String pathInfo) {
		this.module = module;
		this.adapter = adapter;
		this.sessionAdapter = sessionAdapter;
		this.contextPath = contextPath!=null ? contextPath : "";
		this.servletPath = servletPath!=null ? servletPath : "";
		this.pathInfo = (pathInfo!=null && pathInfo.length()>0) ? pathInfo : null;
		// When the host reports no user, the name becomes Anonymous, so getRemoteUser and
		// getUserPrincipal here never give null, unlike the servlet API, where both give null for
		// a request that is not authenticated.
		final String user = adapter.getRemoteUser();
		final String name = (user!=null && user.length()>0) ? user : ANONYMOUS;
		this.principal = new Principal() {
			public String getName() {
				return name;
			}
			public String toString() {
				return name;
			}
		};
	}

	// Parameters

	private Map<String,String[]> getParameterMapInternal() {
		if(parameters==null) {
			Map<String,List<String>> m = new LinkedHashMap<String,List<String>>();
			parse(adapter.getQueryString(), m);
			String ct = getContentType();
			if(ct!=null && ct.toLowerCase().startsWith("application/x-www-form-urlencoded") && !streamUsed) {
				try {
					parse(new String(getBody(), "ISO-8859-1"), m);
				} catch(IOException ex) {
					// No body parameters
				}
			}
			parameters = new LinkedHashMap<String,String[]>();
			for(Map.Entry<String,List<String>> e: m.entrySet()) {
				parameters.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
			}
		}
		return parameters;
	}

	private void parse(String s, Map<String,List<String>> m) {
		if(s==null || s.length()==0) {
			return;
		}
		String enc = getCharacterEncoding()!=null ? getCharacterEncoding() : "UTF-8";
		String[] pairs = s.split("&");
		for(int i=0; i<pairs.length; i++) {
			if(pairs[i].length()==0) {
				continue;
			}
			int pos = pairs[i].indexOf('=');
			String n = pos>=0 ? pairs[i].substring(0,pos) : pairs[i];
			String v = pos>=0 ? pairs[i].substring(pos+1) : "";
			try {
				n = URLDecoder.decode(n, enc);
				v = URLDecoder.decode(v, enc);
			} catch(UnsupportedEncodingException ex) {
				// Keep the raw text
			} catch(IllegalArgumentException ex) {
				// Keep the raw text
			}
			List<String> l = m.get(n);
			if(l==null) {
				l = new ArrayList<String>();
				m.put(n, l);
			}
			l.add(v);
		}
	}

	private byte[] getBody() throws IOException {
		if(body==null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = adapter.getInputStream();
			if(is!=null) {
				byte[] b = new byte[8192];
				for(int n=is.read(b); n>0; n=is.read(b)) {
					bos.write(b, 0, n);
				}
			}
			body = bos.toByteArray();
		}
		return body;
	}

	public String getParameter(String name) {
		String[] v = getParameterMapInternal().get(name);
		return v!=null && v.length>0 ? v[0] : null;
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMapInternal().keySet());
	}

	public String[] getParameterValues(String name) {
		return getParameterMapInternal().get(name);
	}

	public Map<String,String[]> getParameterMap() {
		return Collections.unmodifiableMap(getParameterMapInternal());
	}

	/**
	 * Unlike the servlet API, no IllegalStateException is thrown when getReader was called before,
	 * and getReader itself goes through this method, so the two can be mixed on one request.
	 */
	public ServletInputStream getInputStream() throws IOException {
		streamUsed = true;
		final InputStream is = body!=null ? new ByteArrayInputStream(body) : adapter.getInputStream();
		return new ServletInputStream() {
			public int read() throws IOException {
				return is!=null ? is.read() : -1;
			}
			public int read(byte[] b, int off, int len) throws IOException {
				return is!=null ? is.read(b, off, len) : -1;
			}
		};
	}

	public BufferedReader getReader() throws IOException {
		String enc = getCharacterEncoding()!=null ? getCharacterEncoding() : "ISO-8859-1";
		return new BufferedReader(new InputStreamReader(getInputStream(), enc));
	}

	// Attributes

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
	}

	public void setAttribute(String name, Object o) {
		if(o==null) {
			attributes.remove(name);
		} else {
			attributes.put(name, o);
		}
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	// Encoding and content

	public String getCharacterEncoding() {
		if(characterEncoding==null) {
			String ct = getContentType();
			if(ct!=null) {
				int pos = ct.toLowerCase().indexOf("charset=");
				if(pos>=0) {
					String cs = ct.substring(pos+8).trim();
					int end = cs.indexOf(';');
					characterEncoding = end>=0 ? cs.substring(0,end).trim() : cs;
				}
			}
		}
		return characterEncoding;
	}

	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		"x".getBytes(env);
		this.characterEncoding = env;
	}

	public int getContentLength() {
		String s = adapter.getHeader("Content-Length");
		try {
			return s!=null ? Integer.parseInt(s.trim()) : -1;
		} catch(NumberFormatException ex) {
			return -1;
		}
	}

	public String getContentType() {
		return adapter.getHeader("Content-Type");
	}

	// Connection

	public String getProtocol() {
		return adapter.getProtocol();
	}

	public String getScheme() {
		return adapter.getScheme();
	}

	public String getServerName() {
		return adapter.getServerName();
	}

	public int getServerPort() {
		return adapter.getServerPort();
	}

	public String getRemoteAddr() {
		return adapter.getRemoteAddr();
	}

	public String getRemoteHost() {
		return adapter.getRemoteHost();
	}

	public int getRemotePort() {
		return adapter.getRemotePort();
	}

	public String getLocalName() {
		return adapter.getLocalName();
	}

	public String getLocalAddr() {
		return adapter.getLocalAddr();
	}

	public int getLocalPort() {
		return adapter.getLocalPort();
	}

	public boolean isSecure() {
		return adapter.isSecure();
	}

	public Locale getLocale() {
		Enumeration<Locale> e = getLocales();
		return e.nextElement();
	}

	/** The Accept-Language locales, best first; the default locale when none. */
	public Enumeration<Locale> getLocales() {
		List<Locale> l = new ArrayList<Locale>();
		String s = adapter.getHeader("Accept-Language");
		if(s!=null) {
			String[] parts = s.split(",");
			List<Object[]> weighted = new ArrayList<Object[]>();
			for(int i=0; i<parts.length; i++) {
				String p = parts[i].trim();
				double q = 1.0;
				int pos = p.indexOf(';');
				if(pos>=0) {
					String qs = p.substring(pos+1).trim();
					p = p.substring(0,pos).trim();
					if(qs.startsWith("q=")) {
						try {
							q = Double.parseDouble(qs.substring(2));
						} catch(NumberFormatException ex) {
							q = 0;
						}
					}
				}
				if(p.length()==0 || p.equals("*")) {
					continue;
				}
				String[] lc = p.split("-");
				Locale loc = lc.length>1 ? new Locale(lc[0], lc[1]) : new Locale(lc[0]);
				int k = 0;
				while(k<weighted.size() && ((Double)weighted.get(k)[0]).doubleValue()>=q) {
					k++;
				}
				weighted.add(k, new Object[]{Double.valueOf(q), loc});
			}
			for(Object[] w: weighted) {
				l.add((Locale)w[1]);
			}
		}
		if(l.isEmpty()) {
			l.add(Locale.getDefault());
		}
		return Collections.enumeration(l);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	/** @deprecated */
	public String getRealPath(String path) {
		return null;
	}

	// HTTP

	public String getAuthType() {
		return adapter.getAuthType();
	}

	public Cookie[] getCookies() {
		List<Cookie> l = new ArrayList<Cookie>();
		Enumeration<String> e = adapter.getHeaders("Cookie");
		while(e!=null && e.hasMoreElements()) {
			String[] parts = e.nextElement().split(";");
			for(int i=0; i<parts.length; i++) {
				String p = parts[i].trim();
				int pos = p.indexOf('=');
				if(pos>0) {
					try {
						l.add(new Cookie(p.substring(0,pos).trim(), p.substring(pos+1).trim()));
					} catch(IllegalArgumentException ex) {
						// Reserved or invalid name: skipped
					}
				}
			}
		}
		return l.isEmpty() ? null : l.toArray(new Cookie[l.size()]);
	}

	public long getDateHeader(String name) {
		String s = adapter.getHeader(name);
		if(s==null) {
			return -1;
		}
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return f.parse(s).getTime();
		} catch(java.text.ParseException ex) {
			throw new IllegalArgumentException(s);
		}
	}

	public String getHeader(String name) {
		return adapter.getHeader(name);
	}

	public Enumeration<String> getHeaders(String name) {
		return adapter.getHeaders(name);
	}

	public Enumeration<String> getHeaderNames() {
		return adapter.getHeaderNames();
	}

	public int getIntHeader(String name) {
		String s = adapter.getHeader(name);
		return s!=null ? Integer.parseInt(s.trim()) : -1;
	}

	public String getMethod() {
		return adapter.getMethod();
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public String getPathTranslated() {
		return null;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getQueryString() {
		return adapter.getQueryString();
	}

	public String getRemoteUser() {
		return principal.getName();
	}

	/**
	 * Always false here, whatever the user is, where a servlet container answers from the user's
	 * roles.
	 */
	public boolean isUserInRole(String role) {
		return false;
	}

	public Principal getUserPrincipal() {
		return principal;
	}

	/**
	 * This calls the session adapter's getId, which in the Launcher's session makes a new id and
	 * sets its cookie when the browser sent no known one; the servlet API gives null when the
	 * client sent no session id.
	 */
	public String getRequestedSessionId() {
		return sessionAdapter!=null ? sessionAdapter.getId() : null;
	}

	public String getRequestURI() {
		return adapter.getRequestURI();
	}

	public StringBuffer getRequestURL() {
		StringBuffer b = new StringBuffer();
		b.append(getScheme()).append("://").append(getServerName());
		int port = getServerPort();
		if(port>0 && !(port==80 && "http".equals(getScheme())) && !(port==443 && "https".equals(getScheme()))) {
			b.append(':').append(port);
		}
		b.append(getRequestURI());
		return b;
	}

	public String getServletPath() {
		return servletPath;
	}

	public HttpSession getSession(boolean create) {
		LCDAdapterHttpSession s = module.getHttpSession(sessionAdapter, create);
		if(s!=null) {
			s.access();
		}
		return s;
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	public boolean isRequestedSessionIdValid() {
		return sessionAdapter!=null && module.getSession(sessionAdapter.getId())!=null;
	}

	/**
	 * True whenever there is a session adapter, even when the browser sent no cookie, whereas the
	 * servlet API gives true only for an id that came in a cookie.
	 */
	public boolean isRequestedSessionIdFromCookie() {
		return sessionAdapter!=null;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	/** @deprecated */
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}
}
