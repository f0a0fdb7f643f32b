// Stand-in for the server-side script engine (com.ibm.jscript): the argument list of a call.
package com.ibm.jscript.types;

import java.util.ArrayList;

public class FBSValueVector {
	private final ArrayList<FBSValue> values = new ArrayList<FBSValue>();

	public FBSValueVector() {
	}

	public int size() {
		return values.size();
	}

	public void add(FBSValue v) {
		values.add(v);
	}

	/**
	 * A missing argument reads as undefined, as in a script.
	 */
	public FBSValue get(int index) {
		return index >= 0 && index < values.size() ? values.get(index) : FBSUndefined.undefinedValue;
	}

	public FBSValue getFBSValue(int index) {
		return get(index);
	}
}
