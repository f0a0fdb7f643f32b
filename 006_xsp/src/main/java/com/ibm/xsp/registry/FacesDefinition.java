package com.ibm.xsp.registry;

import java.util.Collection;

/**
 * A tag declared in a library configuration file: the Java class it creates and its properties.
 */
public interface FacesDefinition {

	/**
	 * The name without prefix; the prefix comes from the library file.
	 */
	String getTagName();

	/**
	 * The library file the definition comes from.
	 */
	FacesLibraryFragment getFile();

	/**
	 * May be null; PropertyAccessWrapper.isFacesInstanceof treats that as matching no type.
	 */
	Class<?> getJavaClass();

	FacesProperty getProperty(String name);

	Collection<String> getPropertyNames();

	/**
	 * Property set by the text content of the tag, or null.
	 */
	FacesProperty getDefaultProperty();

	String getSince();
}
