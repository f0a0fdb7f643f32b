/*
 * Hands out the shared JSON resolver only for JsonObject data; returning null for anything else
 * leaves the value to other factories.
 */
package com.ibm.xsp.javascript;

import com.ibm.commons.util.io.json.JsonObject;
import com.ibm.xsp.el.PropertyResolverFactory;

import javax.faces.el.PropertyResolver;

public class JSONPropertyResolverFactory implements PropertyResolverFactory {
	public PropertyResolver getPropertyResolver(Object data) {
		if(data instanceof JsonObject) {
			return JSONPropertyResolver.instance;
		}
		return null;
	}
}
