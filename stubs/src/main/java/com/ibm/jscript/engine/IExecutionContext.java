// Stand-in for the server-side script engine (com.ibm.jscript): the scope chain of a running script.
package com.ibm.jscript.engine;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSReference;
import com.ibm.jscript.types.FBSValue;

public interface IExecutionContext {
	JSContext getJSContext();

	/** The name as the script sees it, or null when nothing defines it. */
	FBSReference findIdentifier(String name) throws InterpretException;

	IExecutionContext getParentContext();

	FBSObject getThis();

	void setReturnValue(FBSValue value);
}
