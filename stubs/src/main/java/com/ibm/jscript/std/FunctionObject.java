// Stand-in for the server-side script engine (com.ibm.jscript): a function written in script.
package com.ibm.jscript.std;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Scriptable;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.JavaScriptException;
import com.ibm.jscript.engine.IExecutionContext;
import com.ibm.jscript.engine.RhinoEngine;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;

public class FunctionObject extends FBSObject {
	private static final long serialVersionUID = 1L;

	private final transient Callable function;
	private final transient Scriptable scope;

	public FunctionObject(JSContext jsContext, Callable function, Scriptable scope) {
		super(jsContext);
		this.function = function;
		this.scope = scope;
	}

	/** The compiled function, null once the object was restored from saved state. */
	public Callable getFunction() {
		return function;
	}

	public String getTypeAsString() {
		return "Function";
	}

	public boolean supportCall() {
		return function != null;
	}

	public FBSValue call(IExecutionContext context, FBSValueVector args, FBSObject thisObj) throws JavaScriptException {
		if (function == null) {
			return super.call(context, args, thisObj);
		}
		return RhinoEngine.call(getJSContext(), function, scope, thisObj, args);
	}
}
