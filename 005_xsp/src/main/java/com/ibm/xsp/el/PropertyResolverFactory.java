package com.ibm.xsp.el;

import javax.faces.el.PropertyResolver;

/**
 * Gives the property resolver for a kind of data object, or null when the object is not of it.
 */
public interface PropertyResolverFactory {

	/**
	 * Null means this factory does not handle the object, leaving it to other factories.
	 */
	PropertyResolver getPropertyResolver(Object data);
}
