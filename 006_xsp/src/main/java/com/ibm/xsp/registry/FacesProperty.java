package com.ibm.xsp.registry;

/**
 * A property of a definition.
 */
public interface FacesProperty {

	String getName();

	/**
	 * Java type of the property's value.
	 */
	Class<?> getJavaClass();

	/**
	 * Version of the library the property appeared in, or null.
	 */
	String getSince();
}
