// Stand-in for the server-side script engine (com.ibm.jscript): makes the script face of one Java class.
package com.ibm.jscript.types;

import com.ibm.jscript.JSContext;

public interface IWrapperFactory {
	GeneratedWrapperObject.MethodMap getMethodMap(JSContext cx);

	GeneratedWrapperObject wrap(JSContext cx, Object wrappedObject);
}
