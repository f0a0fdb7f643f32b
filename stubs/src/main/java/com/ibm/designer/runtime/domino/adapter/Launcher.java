// Stand-in for the host web server: listens on localhost and hands each HTTP request to the web adapter environment (NSFService, StaticResourcesService).
package com.ibm.designer.runtime.domino.adapter;

import com.ibm.designer.runtime.domino.adapter.util.PageNotFoundException;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletRequestAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpServletResponseAdapter;
import com.ibm.designer.runtime.domino.bootstrap.adapter.HttpSessionAdapter;
import com.ibm.designer.runtime.util.MIME;
import com.ibm.xsp.acl.NoAccessSignal;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * java [-Dxsp.http.host=localhost] [-Dxsp.http.port=8080] [-Dxsp.nsf.dir=&lt;folder of the
 * databases&gt;] [-Dxsp.http.services=&lt;service classes, comma separated&gt;]
 * com.ibm.designer.runtime.domino.adapter.Launcher
 * <p>
 * A request to /&lt;db&gt;.nsf/&lt;page&gt;.xsp is served by the NSF service from the database
 * folder &lt;dir&gt;/&lt;db&gt;.nsf; /xsp/... is a request under the context path /xsp (as the runtime's
 * /xsp/.ibmxspres/... URLs); /domjava/... is a file of &lt;dir&gt;/domino/java/ (the global themes).
 * The browser session is kept by the cookie XSPSessionID.
 */
public class Launcher {

	private static final String SESSION_COOKIE = "XSPSessionID";
	private static final String SERVICES = "com.ibm.domino.xsp.module.nsf.StaticResourcesService,com.ibm.domino.xsp.module.nsf.NSFService";
	private static final String XSP_CONTEXT = "/xsp";
	private static final String DOMJAVA = "/domjava/";

	private final LCDEnvironment environment;
	private final File javaDir;
	private final Map<String,Long> sessions = new ConcurrentHashMap<String,Long>();

	/** dir: the data directory, whose domino/java folder is served as /domjava/. */
	public Launcher(LCDEnvironment environment, File dir) {
		this.environment = environment;
		this.javaDir = new File(dir, "domino/java");
	}

	public static void main(String[] args) throws Exception {
		String host = System.getProperty("xsp.http.host", "localhost");
		int port = Integer.getInteger("xsp.http.port", 8080).intValue();
		File dir = new File(System.getProperty("xsp.nsf.dir", System.getProperty("lotus.domino.data", ".")));
		setDefault("lotus.domino.data", dir.getAbsolutePath());
		setDefault("com.ibm.commons.platform", "com.ibm.domino.xsp.module.nsf.platform.Factory");
		String pkgs = System.getProperty("java.protocol.handler.pkgs");
		if(pkgs==null || pkgs.indexOf("sun.net.www.protocol")<0) {
			System.setProperty("java.protocol.handler.pkgs", pkgs==null ? "sun.net.www.protocol" : pkgs+"|sun.net.www.protocol");
		}

		final LCDEnvironment env = new LCDEnvironment();
		String[] services = System.getProperty("xsp.http.services", SERVICES).split(",");
		for(int i=0; i<services.length; i++) {
			String name = services[i].trim();
			try {
				Class<?> c = Class.forName(name);
				env.addService((HttpService)c.getConstructor(LCDEnvironment.class).newInstance(env));
			} catch(Throwable t) {
				System.err.println("Service "+name+" not started: "+t);
				t.printStackTrace();
			}
		}

		final HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", new Launcher(env, dir).new Handler());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Serving "+dir.getAbsolutePath()+" on http://"+host+":"+port+"/");

		Thread timeout = new Thread("XSP timeout") {
			public void run() {
				while(true) {
					try {
						Thread.sleep(30000);
						env.checkTimeout(System.currentTimeMillis());
					} catch(InterruptedException ex) {
						return;
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
			}
		};
		timeout.setDaemon(true);
		timeout.start();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop(0);
				env.destroyServices();
			}
		});
	}

	private static void setDefault(String name, String value) {
		if(System.getProperty(name)==null) {
			System.setProperty(name, value);
		}
	}

	/** A file of the server's folder domino/java (the global themes), false when there is none. */
	private boolean serveFile(String path, Response response) throws IOException {
		File f = new File(javaDir, path.substring(DOMJAVA.length()));
		if(!f.isFile() || !f.getCanonicalPath().startsWith(javaDir.getCanonicalPath()+File.separator)) {
			return false;
		}
		String type = MIME.getMIMETypeFromExtension(MIME.getFileExtension(f.getName()));
		if(type!=null) {
			response.setHeader("Content-Type", type);
		}
		Files.copy(f.toPath(), response.getOutputStream());
		return true;
	}

	private class Handler implements HttpHandler {
		public void handle(HttpExchange exchange) throws IOException {
			Response response = new Response(exchange);
			try {
				Request request = new Request(exchange);
				Session session = new Session(exchange, response);
				String path = exchange.getRequestURI().getPath();
				// The runtime's own URLs (/xsp/.ibmxspres/...) are under the context path /xsp
				String contextPath = path.startsWith(XSP_CONTEXT+"/") ? XSP_CONTEXT : "";
				boolean done;
				try {
					done = path.startsWith(DOMJAVA) ? serveFile(path, response)
						: environment.doService(contextPath, path.substring(contextPath.length()), session, request, response);
				} catch(PageNotFoundException ex) {
					response.error(404, ex.getMessage());
					done = true;
				} catch(Throwable t) {
					int sc = 500;
					for(Throwable c=t; c!=null; c=c.getCause()) {
						sc = c instanceof NoAccessSignal ? 401 : sc; // no access: the host asks the user to sign in
					}
					if(sc==500) {
						t.printStackTrace();
					}
					response.error(sc, t.toString());
					done = true;
				}
				if(!done) {
					response.error(404, path);
				}
				response.send();
			} finally {
				exchange.close();
			}
		}
	}

	/**
	 * The browser session: the id of the session cookie. A browser without a known id gets a new
	 * one (and the cookie) when the application first asks for it.
	 */
	private class Session implements HttpSessionAdapter {
		private Response response;
		private String id;

		Session(HttpExchange exchange, Response response) {
			this.response = response;
			List<String> cookies = exchange.getRequestHeaders().get("Cookie");
			if(cookies!=null) {
				for(String c: cookies) {
					String[] parts = c.split(";");
					for(int i=0; i<parts.length; i++) {
						String p = parts[i].trim();
						if(p.startsWith(SESSION_COOKIE+"=")) {
							String v = p.substring(SESSION_COOKIE.length()+1);
							if(sessions.containsKey(v)) {
								id = v;
							}
						}
					}
				}
			}
		}

		public synchronized String getId() {
			if(id==null) {
				id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
				sessions.put(id, Long.valueOf(System.currentTimeMillis()));
				response.addHeader("Set-Cookie", SESSION_COOKIE+"="+id+"; Path=/; HttpOnly");
			}
			return id;
		}
	}

	private static class Request implements HttpServletRequestAdapter {
		private HttpExchange exchange;

		Request(HttpExchange exchange) {
			this.exchange = exchange;
		}

		public String getMethod() {
			return exchange.getRequestMethod();
		}

		public String getRequestURI() {
			return exchange.getRequestURI().getRawPath();
		}

		public String getQueryString() {
			return exchange.getRequestURI().getRawQuery();
		}

		public String getProtocol() {
			return exchange.getProtocol();
		}

		public String getScheme() {
			return "http";
		}

		public String getServerName() {
			String h = getHeader("Host");
			if(h!=null) {
				int pos = h.lastIndexOf(':');
				return (pos>0 && h.indexOf(']')<pos) ? h.substring(0,pos) : h;
			}
			return exchange.getLocalAddress().getHostName();
		}

		public int getServerPort() {
			String h = getHeader("Host");
			if(h!=null) {
				int pos = h.lastIndexOf(':');
				if(pos>0 && h.indexOf(']')<pos) {
					try {
						return Integer.parseInt(h.substring(pos+1));
					} catch(NumberFormatException ex) {
						// Use the local port
					}
				}
			}
			return exchange.getLocalAddress().getPort();
		}

		public String getRemoteAddr() {
			return exchange.getRemoteAddress().getAddress().getHostAddress();
		}

		public String getRemoteHost() {
			return getRemoteAddr();
		}

		public int getRemotePort() {
			return exchange.getRemoteAddress().getPort();
		}

		public String getLocalAddr() {
			return exchange.getLocalAddress().getAddress().getHostAddress();
		}

		public String getLocalName() {
			return exchange.getLocalAddress().getHostName();
		}

		public int getLocalPort() {
			return exchange.getLocalAddress().getPort();
		}

		public String getHeader(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		public Enumeration<String> getHeaders(String name) {
			List<String> l = exchange.getRequestHeaders().get(name);
			return Collections.enumeration(l!=null ? l : Collections.<String>emptyList());
		}

		public Enumeration<String> getHeaderNames() {
			return Collections.enumeration(new ArrayList<String>(exchange.getRequestHeaders().keySet()));
		}

		public InputStream getInputStream() throws IOException {
			return exchange.getRequestBody();
		}

		public String getRemoteUser() {
			return null;
		}

		public String getAuthType() {
			return null;
		}

		public boolean isSecure() {
			return false;
		}
	}

	/**
	 * The response is kept in memory and sent when the request is done, with its exact length.
	 */
	private static class Response implements HttpServletResponseAdapter {
		private HttpExchange exchange;
		private Headers headers;
		private int status = 200;
		private ByteArrayOutputStream body = new ByteArrayOutputStream();
		private boolean sent;

		Response(HttpExchange exchange) {
			this.exchange = exchange;
			this.headers = exchange.getResponseHeaders();
		}

		public void setStatus(int status, String message) {
			this.status = status;
		}

		public void setHeader(String name, String value) {
			if(value==null) {
				headers.remove(name);
			} else {
				headers.set(name, value);
			}
		}

		public void addHeader(String name, String value) {
			headers.add(name, value);
		}

		public boolean containsHeader(String name) {
			return headers.containsKey(name);
		}

		public void removeHeader(String name) {
			headers.remove(name);
		}

		public OutputStream getOutputStream() throws IOException {
			return body;
		}

		public boolean isCommitted() {
			return sent;
		}

		public void flushBuffer() throws IOException {
		}

		public void resetBuffer() {
			body.reset();
		}

		void error(int sc, String message) throws IOException {
			if(sent) {
				return;
			}
			body.reset();
			status = sc;
			headers.set("Content-Type", "text/html;charset=UTF-8");
			String m = message==null ? "" : message.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
			body.write(("<html><body><h1>"+sc+"</h1><p>"+m+"</p></body></html>").getBytes("UTF-8"));
		}

		void send() throws IOException {
			if(sent) {
				return;
			}
			sent = true;
			headers.remove("Content-Length");
			boolean noBody = "HEAD".equals(exchange.getRequestMethod()) || status==204 || status==304;
			if(noBody) {
				exchange.sendResponseHeaders(status, -1);
				return;
			}
			byte[] b = body.toByteArray();
			exchange.sendResponseHeaders(status, b.length==0 ? -1 : b.length);
			if(b.length>0) {
				OutputStream os = exchange.getResponseBody();
				os.write(b);
				os.close();
			}
		}
	}
}
