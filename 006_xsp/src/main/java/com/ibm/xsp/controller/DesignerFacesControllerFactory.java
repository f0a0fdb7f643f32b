package com.ibm.xsp.controller;

import javax.servlet.ServletContext;

/**
 * Creates the faces controller of a design-element module.
 */
public class DesignerFacesControllerFactory {

	public FacesController createFacesController(ServletContext servletContext) {
		FacesController c = new FacesController(servletContext);
		// The controller needs init before use, since init fetches its context factory and
		// lifecycle.
		c.init();
		return c;
	}
}
