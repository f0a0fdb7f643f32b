package com.ibm.xsp.component;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

/**
 * Command that tells whether navigation follows its action.
 */
public interface FacesNavigationBehaviour {
	/**
	 * Whether the command navigates at all; doNavigation decides once the action has given its
	 * result.
	 */
	public boolean isNavigate();

	/**
	 * Whether the navigation follows, once the action gave this result.
	 */
	public boolean doNavigation(FacesContext context, ActionEvent event, Object result);
}
