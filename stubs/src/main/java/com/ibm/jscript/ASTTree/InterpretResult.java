// Stand-in for the server-side script engine (com.ibm.jscript): the value and signal of an evaluation step.
package com.ibm.jscript.ASTTree;

import com.ibm.jscript.types.FBSUndefined;
import com.ibm.jscript.types.FBSValue;

public class InterpretResult {
	private FBSValue value = FBSUndefined.undefinedValue;
	private int signal;

	public FBSValue getFBSValue() {
		return value;
	}

	public void setNormal(FBSValue v) {
		value = v;
		signal = 0;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}
}
