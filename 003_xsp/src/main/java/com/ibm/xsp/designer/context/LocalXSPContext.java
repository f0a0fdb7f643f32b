/*
 * Builds a site-relative request URL from the path pieces, with no scheme or host, then adds every
 * request parameter to it.
 */
package com.ibm.xsp.designer.context;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * XSPContext of a request run in the local servlet context emulation (no host, site relative
 * URL).
 */
public class LocalXSPContext extends XSPContext {

	public LocalXSPContext(FacesContext facesContext) {
		super(facesContext);
	}

	@Override
	protected XSPUrl createUrl() {
		// The pieces are joined in order; e.g. "/app", "/page.xsp" and a null path info give
		// "/app/page.xsp".
		ExternalContext ext = getFacesContext().getExternalContext();
		StringBuilder b = new StringBuilder();
		append(b, ext.getRequestContextPath());
		append(b, ext.getRequestServletPath());
		append(b, ext.getRequestPathInfo());
		XSPUrl url = new XSPUrl(b.toString());
		for(Object o: ext.getRequestParameterMap().entrySet()) {
			java.util.Map.Entry<?,?> e = (java.util.Map.Entry<?,?>)o;
			url.setParameter((String)e.getKey(), (String)e.getValue());
		}
		return url;
	}
	/**
	 * Skips a null piece so no "null" text enters the path.
	 */
	private static void append(StringBuilder b, String s) {
		if(s!=null) {
			b.append(s);
		}
	}
}
