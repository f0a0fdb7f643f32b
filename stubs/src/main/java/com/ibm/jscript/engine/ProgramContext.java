// Stand-in for the server-side script engine (com.ibm.jscript): the context of a top-level script run.
package com.ibm.jscript.engine;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSReference;
import com.ibm.jscript.types.FBSReferenceByName;
import com.ibm.jscript.types.FBSValue;

/**
 * Names resolve through the parameters, then the local object, then the global object and the
 * registry.
 */
public class ProgramContext implements IExecutionContext {
	private final JSContext jsContext;
	private final FBSObject global;
	private final FBSObject local;
	private final FBSObject thisObj;
	private final FBSObject params;
	private FBSValue returnValue;

	public ProgramContext(JSContext jsContext, FBSObject global, FBSObject local, FBSObject thisObj, FBSObject params) {
		this.jsContext = jsContext;
		this.global = global;
		this.local = local;
		this.thisObj = thisObj;
		this.params = params;
	}

	public JSContext getJSContext() {
		return jsContext;
	}

	public FBSReference findIdentifier(String name) throws InterpretException {
		FBSObject[] scopes = { params, local, global };
		for (FBSObject o : scopes) {
			if (o != null) {
				FBSValue v = RhinoEngine.lookup(o, name);
				if (v != null) {
					return new FBSReferenceByName.ResolvedReference(o, name, v);
				}
			}
		}
		FBSValue v = jsContext.getRegistry().findGlobal(name);
		return v != null ? new FBSReferenceByName.ResolvedReference(null, name, v) : null;
	}

	public IExecutionContext getParentContext() {
		return null;
	}

	public FBSObject getThis() {
		return thisObj;
	}

	public void setReturnValue(FBSValue value) {
		returnValue = value;
	}
}
