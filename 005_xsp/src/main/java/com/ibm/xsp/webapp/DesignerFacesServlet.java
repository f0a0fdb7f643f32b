package com.ibm.xsp.webapp;

/**
 * The pages servlet of an application module, created by name by the module
 * (com.ibm.xsp.webapp.DesignerFacesServlet).
 */
public class DesignerFacesServlet extends FacesServletEx {

	/**
	 * Fixed so serialized instances stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
}
