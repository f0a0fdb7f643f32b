// Stand-in for the server-side script engine (com.ibm.jscript): the script type of a value.
package com.ibm.jscript.types;

import com.ibm.jscript.JSContext;

public class FBSType {
	/** A class loader offered to scripts for Java class names. */
	public static class SimpleDesignTimeClassLoader {
		private final ClassLoader loader;

		public SimpleDesignTimeClassLoader(ClassLoader loader) {
			this.loader = loader;
		}

		public ClassLoader getClassLoader() {
			return loader;
		}
	}

	private final String name;

	private FBSType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** undefined, null, string, number, boolean, function or object (Java objects by class name). */
	public static FBSType getTypeFromValue(JSContext context, FBSValue v) {
		if (v.isUndefined()) {
			return new FBSType("undefined");
		}
		if (v.isNull()) {
			return new FBSType("null");
		}
		if (v.isString()) {
			return new FBSType("string");
		}
		if (v.isNumber()) {
			return new FBSType("number");
		}
		if (v.isBoolean()) {
			return new FBSType("boolean");
		}
		if (v instanceof JavaAccessObject) {
			return new FBSType(((JavaAccessObject) v).getJavaClass().getName());
		}
		return new FBSType(((FBSObject) v).supportCall() ? "function" : "object");
	}
}
