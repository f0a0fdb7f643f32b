package com.ibm.xsp.component;

import java.io.IOException;

import javax.faces.context.FacesContext;

/**
 * Component that answers ajax requests addressed to it.
 */
public interface FacesAjaxComponent {
	/**
	 * Whether the current request is addressed to this component.
	 */
	public boolean handles(FacesContext context);
	/**
	 * Writes this component's answer to the ajax request.
	 */
	public void processAjaxRequest(FacesContext context) throws IOException;
}
