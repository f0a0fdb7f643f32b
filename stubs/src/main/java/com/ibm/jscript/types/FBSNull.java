// Stand-in for the server-side script engine (com.ibm.jscript): the null value.
package com.ibm.jscript.types;

public final class FBSNull extends FBSValue {
	private static final long serialVersionUID = 1L;
	public static final FBSNull nullValue = new FBSNull();

	private FBSNull() {
	}

	private Object readResolve() {
		return nullValue;
	}

	public boolean isNull() {
		return true;
	}

	public String stringValue() {
		return "null";
	}

	public double numberValue() {
		return 0;
	}

	public boolean booleanValue() {
		return false;
	}

	public Object toJavaObject() {
		return null;
	}
}
