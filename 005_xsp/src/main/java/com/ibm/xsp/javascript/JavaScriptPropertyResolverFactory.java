/*
 * Returns the shared script-object resolver for any FBSObject, including local objects and
 * function objects, and null otherwise so that other factories can try.
 */
package com.ibm.xsp.javascript;

import com.ibm.jscript.types.FBSObject;
import com.ibm.xsp.el.PropertyResolverFactory;

import javax.faces.el.PropertyResolver;

public class JavaScriptPropertyResolverFactory implements
		PropertyResolverFactory {

	public PropertyResolver getPropertyResolver(Object data) {
		if (data instanceof FBSObject) {
			return JavaScriptPropertyResolver.instance;
		}
		return null;
	}
}
