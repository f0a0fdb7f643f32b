package com.ibm.xsp.webapp;

import com.ibm.xsp.acl.NoAccessSignal;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.controller.FacesController;
import com.ibm.xsp.page.PageNotFoundException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet running the pages of a web module: creates the faces context of each request, runs
 * the lifecycle and sends the buffered response.
 */
public class FacesServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Session attribute holding the map from view instance id to its SyncToken.
	 */
	private static final String SYNC_TOKENS = "com.ibm.xsp.webapp.FacesServlet.SyncTokens"; //$NON-NLS-1$

	/**
	 * Object the requests of a view instance synchronize on.
	 */
	public static final class SyncToken {
		/**
		 * Number of holders of the token; the token leaves the map when this drops back to zero.
		 */
		int count;
	}

	/**
	 * A servlet exception remembering the page (view id) being processed when it occurred.
	 */
	public static class ExtendedServletException extends ServletException {
		private static final long serialVersionUID = 1L;
		private final String viewId;
		public ExtendedServletException(FacesContext context, Throwable cause) {
			super(cause.getMessage(), cause);
			// Null when there is no context or no view root yet.
			this.viewId = context!=null && context.getViewRoot()!=null ? context.getViewRoot().getViewId() : null;
		}
		public String getViewId() {
			return viewId;
		}
		@Override
		public String getMessage() {
			String m = super.getMessage();
			return viewId!=null ? m+" (page "+viewId+")" : m; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private FacesController facesController;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		facesController = new FacesController(config.getServletContext());
		facesController.init();
	}

	public FacesController getFacesController() {
		return facesController;
	}

	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest)request;
		// The lifecycle writes into this wrapper; commitResponse runs only after the lifecycle
		// succeeded, so an error page can still replace the output.
		XspHttpServletResponse res = new XspHttpServletResponse((HttpServletResponse)response);
		FacesContext context = facesController.getFacesContext(req, res);
		try {
			if(context instanceof FacesContextEx) {
				res.initialize(req, (FacesContextEx)context);
			}
			serviceView(context, facesController);
			res.commitResponse();
		} catch(RuntimeException ex) {
			// The lifecycle wraps the exceptions of the phases: a missing page anywhere in the chain
			// gives 404
			int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			// The walk stops at a throwable that is its own cause, which would otherwise loop
			// forever.
			for(Throwable t=ex; t!=null && t.getCause()!=t; t=t.getCause()) {
				if(t instanceof NoAccessSignal) {
					throw (NoAccessSignal)t; // up to the module and the host, which asks for authentication
				}
				if(t instanceof PageNotFoundException) {
					status = HttpServletResponse.SC_NOT_FOUND;
					break;
				}
			}
			// Any other runtime failure gives 500.
			sendError(res, status, ex);
		} finally {
			// The context is released on every path, also when NoAccessSignal is rethrown.
			context.release();
		}
	}

	private void sendError(XspHttpServletResponse res, int status, Throwable t) throws IOException {
		HttpServletResponse delegate = res.getDelegate();
		// Once the real response is committed, status and headers can no longer change, so nothing
		// is written.
		if(delegate.isCommitted()) {
			return;
		}
		// Drops the headers and buffered content of the delegate before the error page.
		delegate.reset();
		delegate.setStatus(status);
		delegate.setContentType("text/html;charset=utf-8"); //$NON-NLS-1$
		PrintWriter w = delegate.getWriter();
		w.println("<html><body><h1>"+(status==HttpServletResponse.SC_NOT_FOUND ? "Not Found" : "Error")+"</h1><pre>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Each cause gets a line, outermost first; a throwable without a message shows its class
		// name.
		for(Throwable c=t; c!=null; c=c.getCause()) {
			if(!printThrowableExpression(w, c)) {
				// Messages are escaped because they go into HTML.
				w.println(escape(String.valueOf(c.getMessage()!=null ? c.getMessage() : c.getClass().getName())));
			}
			if(c.getCause()==c) {
				break;
			}
		}
		w.println("</pre></body></html>"); //$NON-NLS-1$
		w.flush();
	}

	private static String escape(String s) {
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	/**
	 * Writes a throwable in the error page; false when the default form is to be used.
	 */
	protected boolean printThrowableExpression(PrintWriter writer, Throwable t) {
		// Subclasses print their own form here and return true.
		return false;
	}

	/**
	 * Runs the lifecycle on the view of the request.
	 */
	protected void serviceView(FacesContext context, FacesController controller) {
		controller.execute(context);
	}

	/**
	 * Token of a view instance, shared by the requests of the session sending that id.
	 */
	@SuppressWarnings("unchecked")
	protected SyncToken acquireSyncToken(FacesContext context, String viewInstanceId) {
		// The token map is read and changed only while holding the session's monitor, here and in
		// releaseSyncToken.
		HttpSession session = (HttpSession)context.getExternalContext().getSession(true);
		synchronized(session) {
			Map<String,SyncToken> tokens = (Map<String,SyncToken>)session.getAttribute(SYNC_TOKENS);
			if(tokens==null) {
				tokens = new HashMap<String,SyncToken>();
				session.setAttribute(SYNC_TOKENS, tokens);
			}
			SyncToken t = tokens.get(viewInstanceId);
			if(t==null) {
				t = new SyncToken();
				tokens.put(viewInstanceId, t);
			}
			// Each acquire needs one release with the same id, or the token stays in the session.
			t.count++;
			return t;
		}
	}

	@SuppressWarnings("unchecked")
	protected void releaseSyncToken(FacesContext context, String viewInstanceId, SyncToken token) {
		HttpSession session = (HttpSession)context.getExternalContext().getSession(true);
		synchronized(session) {
			Map<String,SyncToken> tokens = (Map<String,SyncToken>)session.getAttribute(SYNC_TOKENS);
			// The entry goes only when the last holder releases, so a later request for the id
			// gets a new token.
			if(--token.count==0 && tokens!=null) {
				tokens.remove(viewInstanceId);
			}
		}
	}
}
