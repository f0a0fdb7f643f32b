/*
 * Sets up request parameters for widget requests: when component data exists and the session's
 * running context matches the iWidget value, it installs one MumPageCustomizer as both URL
 * processor and resource provider.
 */
package com.ibm.xsp.mum;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.application.ComponentData;
import com.ibm.xsp.application.SessionData;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.context.RequestCustomizerFactory;
import com.ibm.xsp.context.RequestParameters;

import javax.faces.context.FacesContext;

public class MumRequestCustomizerFactory extends RequestCustomizerFactory {

	public void initializeParameters(FacesContext context, RequestParameters parameter) {
		ComponentData data = ((FacesContextEx)context).getComponentData();
		SessionData sdata = ((FacesContextEx)context).getSessionData();
		if(data != null && StringUtil.isContainedWithin(MumConstants.IWIDGET_CONTEXT, sdata.getRunningContext())) {
			MumPageCustomizer c = new MumPageCustomizer(context,data);
			parameter.setUrlProcessor(c);
			parameter.setResourcesProvider(c);
			// Redirects are turned off for these widget requests.
			parameter.setRedirect(false);
		}
	}
}
