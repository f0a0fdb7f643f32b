// Stand-in for the server-side script engine (com.ibm.jscript): the context of a script library being loaded.
package com.ibm.jscript.engine;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSGlobalObject;
import com.ibm.jscript.types.FBSObject;

public class LibraryContext extends ProgramContext {
	private final FBSGlobalObject globalObject;

	public LibraryContext(JSContext jsContext, FBSGlobalObject globalObject, FBSObject local) {
		super(jsContext, globalObject, local, null, null);
		this.globalObject = globalObject;
	}

	/** The library's own global object, naming the library. */
	public FBSGlobalObject getGlobalObject() {
		return globalObject;
	}
}
