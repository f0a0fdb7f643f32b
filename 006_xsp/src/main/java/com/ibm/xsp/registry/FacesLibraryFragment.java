package com.ibm.xsp.registry;

/**
 * One configuration file of a library: its namespace and default prefix.
 */
public interface FacesLibraryFragment {

	String getFilePath();

	String getNamespaceUri();

	/**
	 * May be null or empty; tags are then referred to without a prefix.
	 */
	String getDefaultPrefix();
}
