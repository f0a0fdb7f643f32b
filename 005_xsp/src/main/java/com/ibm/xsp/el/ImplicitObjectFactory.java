package com.ibm.xsp.el;

import com.ibm.xsp.context.FacesContextEx;

import javax.faces.context.FacesContext;

/**
 * Supplies implicit objects (names usable in expressions without declaration) for each request.
 */
public interface ImplicitObjectFactory {

	/** Puts the request's implicit objects in place. */
	void createImplicitObjects(FacesContextEx context);

	/** An implicit object built only when asked for, or null if this factory has none by that name. */
	Object getDynamicImplicitObject(FacesContextEx context, String name);

	/**
	 * Counterpart of createImplicitObjects, taking a plain FacesContext rather than the extended
	 * one.
	 */
	void destroyImplicitObjects(FacesContext context);

	/** Pairs of name and Java class name of the objects supplied. */
	String[][] getImplicitObjectList();
}
