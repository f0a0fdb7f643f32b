/*
 * Sets the redirect flag on the parameters of every request this factory initializes.
 */
package com.ibm.xsp.rcp;

import com.ibm.xsp.context.RequestCustomizerFactory;
import com.ibm.xsp.context.RequestParameters;

import javax.faces.context.FacesContext;

/**
 * Request customizer factory that turns redirects on.
 */
public class RcpRequestCustomizerFactory extends RequestCustomizerFactory {

	@Override
	public void initializeParameters( FacesContext context, RequestParameters parameter ) {
		parameter.setRedirect(true);
	}
}
