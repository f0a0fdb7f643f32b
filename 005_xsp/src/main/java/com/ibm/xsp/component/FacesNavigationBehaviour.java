package com.ibm.xsp.component;

/**
 * Command that tells whether navigation follows its action.
 */
public interface FacesNavigationBehaviour {
	public boolean isNavigate();
}
