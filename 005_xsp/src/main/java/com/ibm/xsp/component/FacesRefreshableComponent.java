package com.ibm.xsp.component;

import javax.faces.context.FacesContext;

/**
 * Component refreshed as a whole, by its id outside any row.
 */
public interface FacesRefreshableComponent {
	/**
	 * Client id without a row index, e.g. "view:table" rather than "view:table:3".
	 */
	public String getNonChildClientId(FacesContext context);
}
