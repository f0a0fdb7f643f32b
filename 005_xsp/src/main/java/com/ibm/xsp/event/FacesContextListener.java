package com.ibm.xsp.event;

import javax.faces.context.FacesContext;

/**
 * Told of the steps of the current request.
 */
public interface FacesContextListener {
	/**
	 * Called before the render response phase begins.
	 */
	public void beforeRenderingPhase(FacesContext context);
	/**
	 * Called before the context of the request is released.
	 */
	public void beforeContextReleased(FacesContext context);
}
