package com.ibm.xsp.registry;

/**
 * Definition of a complex type tag (a value object set as a property: converter, validator,
 * action...).
 */
public interface FacesComplexDefinition extends FacesDefinition {

	/**
	 * Identifier of the complex type.
	 */
	String getComplexId();
}
