// Stand-in for the server-side script engine (com.ibm.jscript): the undefined value.
package com.ibm.jscript.types;

public final class FBSUndefined extends FBSValue {
	private static final long serialVersionUID = 1L;
	public static final FBSUndefined undefinedValue = new FBSUndefined();

	private FBSUndefined() {
	}

	private Object readResolve() {
		return undefinedValue;
	}

	public boolean isUndefined() {
		return true;
	}

	public String stringValue() {
		return "undefined";
	}

	public double numberValue() {
		return Double.NaN;
	}

	public boolean booleanValue() {
		return false;
	}

	public Object toJavaObject() {
		return null;
	}
}
