package com.ibm.xsp.context;

import javax.faces.context.FacesContext;

/**
 * Customizes the parameters of each request. Factories are found as services of
 * SERVICE_NAME (META-INF/services/&lt;SERVICE_NAME&gt; lists the classes).
 */
public abstract class RequestCustomizerFactory {

	public static final String SERVICE_NAME = RequestCustomizerFactory.class.getName();

	/**
	 * Called once per request from FacesContextExImpl.getRequestParameters, after the request
	 * fields are read. Changes apply to that request only.
	 */
	public abstract void initializeParameters(FacesContext context, RequestParameters parameters);
}
