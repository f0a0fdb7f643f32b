package com.ibm.xsp.page;

import javax.faces.context.FacesContext;

/**
 * Maps a page name that has no page of its own to a real page.
 */
public interface VirtualPageTransformer {

	boolean isVirtualPage(FacesContext context, String pageName);

	/**
	 * Gives the name of the real page for a virtual page name.
	 */
	String transformPageName(FacesContext context, String pageName);
}
