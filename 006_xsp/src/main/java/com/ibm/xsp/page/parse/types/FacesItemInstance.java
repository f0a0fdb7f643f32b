package com.ibm.xsp.page.parse.types;

/**
 * A single value read from a page (instance, primitive or binding).
 */
public interface FacesItemInstance extends PersistenceTreeContent {

	/**
	 * Where the value comes from in the page, or null.
	 */
	String getSourceReferenceId();
}
