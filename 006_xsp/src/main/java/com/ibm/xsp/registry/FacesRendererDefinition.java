package com.ibm.xsp.registry;

import java.util.Collection;

/**
 * Definition of a renderer: the attributes a renderer reads on its component.
 */
public interface FacesRendererDefinition {

	/**
	 * Together with the renderer type, picks the renderer for a component.
	 */
	String getComponentFamily();

	String getRendererType();

	FacesProperty getProperty(String name);

	Collection<String> getPropertyNames();
}
