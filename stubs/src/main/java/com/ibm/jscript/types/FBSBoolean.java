// Stand-in for the server-side script engine (com.ibm.jscript): a boolean value.
package com.ibm.jscript.types;

public final class FBSBoolean extends FBSValue {
	private static final long serialVersionUID = 1L;
	public static final FBSBoolean TRUE = new FBSBoolean(true);
	public static final FBSBoolean FALSE = new FBSBoolean(false);

	private final boolean value;

	private FBSBoolean(boolean value) {
		this.value = value;
	}

	public static FBSBoolean get(boolean b) {
		return b ? TRUE : FALSE;
	}

	public static String stringValue(boolean b) {
		return b ? "true" : "false";
	}

	public static double numberValue(boolean b) {
		return b ? 1 : 0;
	}

	public boolean isBoolean() {
		return true;
	}

	public String stringValue() {
		return stringValue(value);
	}

	public double numberValue() {
		return numberValue(value);
	}

	public boolean booleanValue() {
		return value;
	}

	public Object toJavaObject() {
		return Boolean.valueOf(value);
	}
}
