package com.ibm.xsp.registry;

/**
 * Definition of a property type tag: a tag standing for a property of the enclosing tag.
 */
public interface FacesPropertyType extends FacesDefinition {
}
