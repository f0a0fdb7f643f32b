package com.ibm.xsp.designer.context;

import com.ibm.xsp.application.ApplicationEx;

import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;

/**
 * The "context" object of a request: gives the page URL and the request to the scripts. One per
 * request, kept in the request map.
 */
public abstract class XSPContext {

	public static final String REQUEST_KEY = "com.ibm.xsp.designer.context.XSPContext"; //$NON-NLS-1$

	private final FacesContext facesContext;
	private XSPUrl url;

	protected XSPContext(FacesContext facesContext) {
		this.facesContext = facesContext;
	}

	/**
	 * The context of the request, made by the XSPContextFactory service (else the servlet one).
	 */
	@SuppressWarnings("unchecked")
	public static XSPContext getXSPContext(FacesContext facesContext) {
		// No faces context gives no XSPContext.
		if(facesContext==null) {
			return null;
		}
		Map<String,Object> requestMap = facesContext.getExternalContext().getRequestMap();
		// Made once per request, then found in the request map under REQUEST_KEY.
		XSPContext ctx = (XSPContext)requestMap.get(REQUEST_KEY);
		if(ctx==null) {
			XSPContextFactory factory = null;
			ApplicationEx app = ApplicationEx.getInstance(facesContext);
			if(app!=null) {
				List<Object> l = app.findServices(XSPContextFactory.class.getName());
				// Only the first registered factory service is used.
				if(!l.isEmpty()) {
					factory = (XSPContextFactory)l.get(0);
				}
			}
			// With no application or no factory service, the servlet factory is used.
			if(factory==null) {
				factory = new ServletXSPContextFactory();
			}
			ctx = factory.getXSPContext(facesContext);
			requestMap.put(REQUEST_KEY, ctx);
		}
		return ctx;
	}

	public FacesContext getFacesContext() {
		return facesContext;
	}

	/**
	 * URL of the current request (a copy can be changed freely with cloneUrl).
	 */
	public XSPUrl getUrl() {
		// Built on first use; after resetUrlInternal the next call builds it again from the
		// current request.
		if(url==null) {
			url = createUrl();
		}
		return url;
	}

	/**
	 * Forgets the URL, after the request parameters were changed.
	 */
	public void resetUrlInternal() {
		url = null;
	}

	/**
	 * Called at most once per reset, from getUrl.
	 */
	protected abstract XSPUrl createUrl();
}
