package com.ibm.xsp.ajax;

import javax.faces.context.FacesContext;

/**
 * Called by the view root while it renders its markup.
 */
public interface RenderCallback {

	/**
	 * True when the server scripts of the page are to be rendered with the markup.
	 */
	boolean isRenderScript(FacesContext context);
}
