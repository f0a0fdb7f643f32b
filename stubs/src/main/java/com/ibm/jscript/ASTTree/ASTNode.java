// Stand-in for the server-side script engine (com.ibm.jscript): a parsed script node evaluated on demand.
package com.ibm.jscript.ASTTree;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.engine.IExecutionContext;

public abstract class ASTNode {
	/**
	 * Evaluates the node into result; false means the evaluation stopped (return signal).
	 */
	public abstract boolean interpret(ASTNode caller, IExecutionContext context, InterpretResult result) throws InterpretException;
}
