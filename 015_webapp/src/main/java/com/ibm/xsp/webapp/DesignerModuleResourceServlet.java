package com.ibm.xsp.webapp;

import com.ibm.xsp.webapp.resources.ResourceProvider;

import java.util.List;

/**
 * The resource servlet of an application module (/xsp/.ibmmodres/...), created by name by the
 * module: serves the persisted contents of the sessions, the provider services and the module
 * files.
 */
public class DesignerModuleResourceServlet extends FacesModuleResourceServlet {

	private static final long serialVersionUID = 1L;

	private final ResourceProvider persistenceProvider = new PersistenceServiceResourceProvider();

	@Override
	protected List<ResourceProvider> getResourceProviders() {
		List<ResourceProvider> l = super.getResourceProviders();
		// The persistence provider goes at index 0, ahead of every inherited provider; the list
		// returned by super must accept insertion.
		l.add(0, persistenceProvider);
		return l;
	}
}
