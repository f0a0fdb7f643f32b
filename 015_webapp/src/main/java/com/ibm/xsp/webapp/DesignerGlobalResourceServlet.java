package com.ibm.xsp.webapp;

import com.ibm.xsp.minifier.MinifierResourceProvider;
import com.ibm.xsp.webapp.resources.DojoLibResourceProvider;
import com.ibm.xsp.webapp.resources.ResourceProvider;

import java.util.List;

/**
 * The servlet of the resources shared by every application (/.ibmxspres/...), created by name by
 * the static resources service: the Dojo libraries, the aggregated resources, the provider
 * services and the files of the resources folder.
 */
public class DesignerGlobalResourceServlet extends FacesModuleResourceServlet {

	private static final long serialVersionUID = 1L;

	private final ResourceProvider dojoProvider = new DojoLibResourceProvider();
	private final ResourceProvider minifierProvider = new MinifierResourceProvider();

	@Override
	protected List<ResourceProvider> getResourceProviders() {
		List<ResourceProvider> l = super.getResourceProviders();
		// The Dojo provider goes at index 0 and the minifier at index 1, ahead of every inherited
		// provider; the list returned by super must accept insertion.
		l.add(0, dojoProvider);
		l.add(1, minifierProvider);
		return l;
	}
}
