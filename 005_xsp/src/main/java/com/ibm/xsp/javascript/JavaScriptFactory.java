package com.ibm.xsp.javascript;

import com.ibm.jscript.types.BuiltinFunction;

/**
 * Supplies server-side script functions by name; registered in the application's factory lookup.
 */
public interface JavaScriptFactory {

	/** The function of that name, or null when this factory has none. */
	BuiltinFunction getFunction(String name);
}
