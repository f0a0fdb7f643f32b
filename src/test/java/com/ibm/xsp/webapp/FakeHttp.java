/*
 * Builds the request, session and response objects that tests pass to servlet code, as dynamic
 * proxies over the servlet interfaces. Each handler answers a fixed set of method names and throws
 * UnsupportedOperationException for any other. Response keeps what is set on it in public fields,
 * which tests read after the call.
 */
package com.ibm.xsp.webapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Test stand-ins for the servlet container: a request with headers and a session, a session with
 * attributes, and a response recording status, headers and body.
 */
public class FakeHttp {

	/** headers: String values, or Long for date headers; a null session gives a new one. */
	public static HttpServletRequest request(final Map<String,Object> headers, HttpSession s) {
		// The same session object is returned by every getSession call on this request. When none
		// is given, a new one with id "new" is used.
		final HttpSession session = s!=null ? s : session("new");
		return (HttpServletRequest)Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class[]{HttpServletRequest.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				String n = m.getName();
				if(n.equals("getHeader")) {
					Object v = headers.get(args[0]);
					// Header values are returned through toString, so a Long given for a date
					// header reads as its digits.
					return v!=null ? v.toString() : null;
				}
				if(n.equals("getDateHeader")) {
					Object v = headers.get(args[0]);
					// An absent date header gives -1.
					return v!=null ? (Long)v : Long.valueOf(-1);
				}
				if(n.equals("getSession")) {
					return session;
				}
				if(n.equals("getLocale")) return Locale.ENGLISH;
				if(n.equals("getLocales")) return Collections.enumeration(Collections.singletonList(Locale.ENGLISH));
				if(n.equals("getRequestURI")) return "/app/home.xsp";
				if(n.equals("getContextPath")) return "/app";
				if(n.equals("getQueryString") || n.equals("getAttribute") || n.equals("getParameter")) return null;
				// Identity-based hashCode and equals let the proxy work as a map key or in
				// comparisons.
				if(n.equals("hashCode")) return System.identityHashCode(proxy);
				if(n.equals("equals")) return proxy==args[0];
				if(n.equals("toString")) return "request";
				// Any method not listed fails loudly, which shows when code under test needs more
				// of the request.
				throw new UnsupportedOperationException(n);
			}
		});
	}

	public static HttpSession session(final String id) {
		// Each session has its own attribute map.
		final Map<String,Object> attrs = new HashMap<String,Object>();
		return (HttpSession)Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class[]{HttpSession.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				String n = m.getName();
				if(n.equals("getId")) return id;
				if(n.equals("getAttribute")) return attrs.get(args[0]);
				// The previous value returned here is discarded, since setAttribute returns void.
				if(n.equals("setAttribute")) return attrs.put((String)args[0], args[1]);
				if(n.equals("removeAttribute")) return attrs.remove(args[0]);
				if(n.equals("hashCode")) return System.identityHashCode(proxy);
				if(n.equals("equals")) return proxy==args[0];
				if(n.equals("toString")) return "session "+id;
				throw new UnsupportedOperationException(n);
			}
		});
	}

	/** A response that records what is sent. */
	public static class Response implements InvocationHandler {
		/**
		 * -1 means the value was never set, so tests can tell whether anything was sent.
		 */
		public int status = -1;
		public int contentLength = -1;
		public String contentType;
		public final Map<String,Object> headers = new HashMap<String,Object>();
		public final ByteArrayOutputStream body = new ByteArrayOutputStream();
		/**
		 * The proxy is created in a field initializer with this as its handler. The out field is
		 * assigned later, but invoke only reads it when a call arrives.
		 */
		public final HttpServletResponse proxy = (HttpServletResponse)Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class[]{HttpServletResponse.class}, this);
		/**
		 * Every byte written, through the stream or the writer, ends up in body.
		 */
		private final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) throws IOException {
				body.write(b);
			}
		};

		public Object invoke(Object p, Method m, Object[] args) {
			String n = m.getName();
			if(n.equals("setStatus")) { status = (Integer)args[0]; return null; }
			if(n.equals("setContentLength")) { contentLength = (Integer)args[0]; return null; }
			if(n.equals("setContentType")) { contentType = (String)args[0]; return null; }
			if(n.equals("setHeader") || n.equals("setDateHeader")) { headers.put((String)args[0], args[1]); return null; }
			if(n.equals("getOutputStream")) return out;
			// Each call returns a new PrintWriter. Because PrintWriter buffers, its text reaches
			// body only after that writer is flushed or closed.
			if(n.equals("getWriter")) return new PrintWriter(out);
			if(n.equals("getCharacterEncoding")) return null;
			throw new UnsupportedOperationException(n);
		}
	}
}
