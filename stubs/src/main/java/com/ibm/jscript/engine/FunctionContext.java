// Stand-in for the server-side script engine (com.ibm.jscript): the context of a script function call.
package com.ibm.jscript.engine;

import com.ibm.jscript.JSContext;

public class FunctionContext extends ProgramContext {
	private final IExecutionContext parent;
	private final JSContext.ILibrary library;

	public FunctionContext(IExecutionContext parent, JSContext.ILibrary library) {
		super(parent.getJSContext(), null, null, parent.getThis(), null);
		this.parent = parent;
		this.library = library;
	}

	/** The library declaring the function, null for a page's script. */
	public JSContext.ILibrary getLibrary() {
		return library;
	}

	public IExecutionContext getParentContext() {
		return parent;
	}
}
