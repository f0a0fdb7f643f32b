package com.ibm.xsp.registry;

/**
 * Definition of a component tag.
 */
public interface FacesComponentDefinition extends FacesDefinition {

	String getComponentType();

	/**
	 * Together with the component family, picks the renderer in the render kit.
	 */
	String getRendererType();
}
