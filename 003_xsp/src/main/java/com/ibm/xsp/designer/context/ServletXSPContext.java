/*
 * Builds the request URL from the full URL the servlet request reports, which includes scheme and
 * host, and appends its query string.
 */
package com.ibm.xsp.designer.context;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/**
 * XSPContext of a request received by a servlet.
 */
public class ServletXSPContext extends XSPContext {

	public ServletXSPContext(FacesContext facesContext) {
		super(facesContext);
	}

	@Override
	protected XSPUrl createUrl() {
		HttpServletRequest req = (HttpServletRequest)getFacesContext().getExternalContext().getRequest();
		StringBuffer b = req.getRequestURL();
		String q = req.getQueryString();
		// An empty query string adds no bare "?".
		if(q!=null && q.length()>0) {
			b.append('?').append(q);
		}
		return new XSPUrl(b.toString());
	}
}
