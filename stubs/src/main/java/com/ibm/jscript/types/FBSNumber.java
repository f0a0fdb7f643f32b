// Stand-in for the server-side script engine (com.ibm.jscript): a number value.
package com.ibm.jscript.types;

public final class FBSNumber extends FBSValue {
	private static final long serialVersionUID = 1L;
	public static final FBSNumber Zero = new FBSNumber(0);

	private final double value;

	private FBSNumber(double value) {
		this.value = value;
	}

	public static FBSNumber get(double d) {
		return d == 0 && 1 / d > 0 ? Zero : new FBSNumber(d);
	}

	/**
	 * Script text of a number: whole values print without a fraction.
	 */
	public static String stringValue(double d) {
		if (Double.isNaN(d)) {
			return "NaN";
		}
		if (Double.isInfinite(d)) {
			return d > 0 ? "Infinity" : "-Infinity";
		}
		if (d == Math.rint(d) && Math.abs(d) < 1e21) {
			return Long.toString((long) d);
		}
		// Double.toString gives text such as "1.0E-7" and "1.0E21", where JavaScript writes "1e-7"
		// and "1e+21".
		return Double.toString(d);
	}

	public static String toString(int i) {
		return Integer.toString(i);
	}

	public static boolean booleanValue(double d) {
		return d != 0 && !Double.isNaN(d);
	}

	public boolean isNumber() {
		return true;
	}

	public String stringValue() {
		return stringValue(value);
	}

	public double numberValue() {
		return value;
	}

	public boolean booleanValue() {
		return booleanValue(value);
	}

	public Object toJavaObject() {
		return Double.valueOf(value);
	}

	public boolean equals(Object o) {
		return o instanceof FBSNumber && ((FBSNumber) o).value == value;
	}

	public int hashCode() {
		return Double.valueOf(value).hashCode();
	}
}
