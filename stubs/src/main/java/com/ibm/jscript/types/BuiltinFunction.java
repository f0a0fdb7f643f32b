// Stand-in for the server-side script engine (com.ibm.jscript): a script function written in Java.
package com.ibm.jscript.types;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.JavaScriptException;
import com.ibm.jscript.ASTTree.ASTArgumentList;
import com.ibm.jscript.ASTTree.ASTNode;
import com.ibm.jscript.ASTTree.InterpretResult;
import com.ibm.jscript.engine.IExecutionContext;

public abstract class BuiltinFunction extends FBSObject {
	private static final long serialVersionUID = 1L;

	private String functionName;

	public BuiltinFunction(JSContext jsContext) {
		super(jsContext);
	}

	public BuiltinFunction(JSContext jsContext, String functionName) {
		super(jsContext);
		this.functionName = functionName;
	}

	public String getFunctionName() {
		return functionName;
	}

	/** The signatures the function accepts, one per arity. */
	protected String[] getCallParameters() {
		return null;
	}

	public String getTypeAsString() {
		return "Function";
	}

	public String stringValue() {
		return "function " + getFunctionName() + "() { [native code] }";
	}

	public boolean supportCall() {
		return true;
	}

	public FBSValue call(IExecutionContext context, FBSValueVector args, FBSObject thisObj) throws JavaScriptException {
		return call(args, thisObj);
	}

	public FBSValue call(FBSValueVector args, FBSObject thisObj) throws JavaScriptException {
		throw new InterpretException(null, "Function {0} cannot be called", new Object[] { getFunctionName() });
	}

	/**
	 * Evaluates the arguments in order, then calls with their values; false when an argument
	 * stopped the evaluation.
	 */
	public boolean call(IExecutionContext context, ASTNode caller, ASTArgumentList arguments, FBSObject thisObj, InterpretResult result) throws JavaScriptException {
		FBSValueVector args = new FBSValueVector();
		int count = arguments != null ? arguments.getSlotCount() : 0;
		for (int i = 0; i < count; i++) {
			if (!arguments.readSlotAt(i).interpret(caller, context, result)) {
				return false;
			}
			args.add(result.getFBSValue());
		}
		FBSValue v = call(context, args, thisObj);
		result.setNormal(v != null ? v : FBSUndefined.undefinedValue);
		return true;
	}
}
