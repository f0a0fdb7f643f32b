// Stand-in for the server-side script engine (com.ibm.jscript): a Java object handed to a script.
package com.ibm.jscript.types;

import com.ibm.jscript.JSContext;

public class JavaWrapperObject extends JavaAccessObject {
	private static final long serialVersionUID = 1L;

	public JavaWrapperObject(JSContext cx, Object javaObject) {
		super(cx, javaObject);
	}
}
