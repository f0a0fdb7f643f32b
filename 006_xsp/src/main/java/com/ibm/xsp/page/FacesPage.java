package com.ibm.xsp.page;

import javax.faces.FacesException;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * A page of the application, able to create its component tree.
 */
public interface FacesPage {

	/**
	 * In AbstractCompiledPage, the whole tree is built before the root is returned.
	 */
	UIViewRoot createViewRoot(FacesContext context) throws FacesException;
}
