package com.ibm.xsp.designer.context;

import com.ibm.xsp.FacesExceptionEx;

import javax.faces.context.FacesContext;

/**
 * Creates the XSPContext ("context" object of the scripts) of a request.
 */
public interface XSPContextFactory {

	/**
	 * Called once per request; XSPContext.getXSPContext caches the result.
	 */
	XSPContext getXSPContext(FacesContext facesContext) throws FacesExceptionEx;
}
