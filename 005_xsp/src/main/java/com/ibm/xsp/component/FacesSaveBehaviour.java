package com.ibm.xsp.component;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

/**
 * Command that tells whether the data sources are saved by its action.
 */
public interface FacesSaveBehaviour {
	/**
	 * Whether the command saves at all; doSave decides once the action has given its result.
	 */
	public boolean isSave();

	/**
	 * Whether the data sources are saved, once the action gave this result.
	 */
	public boolean doSave(FacesContext context, ActionEvent event, Object result);
}
