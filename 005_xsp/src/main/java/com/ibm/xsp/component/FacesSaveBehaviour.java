package com.ibm.xsp.component;

/**
 * Command that tells whether the data sources are saved by its action.
 */
public interface FacesSaveBehaviour {
	public boolean isSave();
}
