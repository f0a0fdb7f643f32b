// Stand-in for the server-side script engine (com.ibm.jscript): a string value.
package com.ibm.jscript.types;

public final class FBSString extends FBSValue {
	private static final long serialVersionUID = 1L;
	public static final FBSString emptyString = new FBSString("");

	private final String value;

	private FBSString(String value) {
		this.value = value;
	}

	public static FBSString get(String s) {
		return s.length() == 0 ? emptyString : new FBSString(s);
	}

	/**
	 * Script truth of a string: only the empty string is false.
	 */
	public static boolean booleanValue(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Script conversion of text to a number: blank is 0, hex is read, anything else unreadable is NaN.
	 */
	public static double numberValue(String s) {
		String t = s.trim();
		if (t.length() == 0) {
			return 0;
		}
		try {
			if (t.startsWith("0x") || t.startsWith("0X")) {
				return Long.parseLong(t.substring(2), 16);
			}
			if (t.equals("Infinity") || t.equals("+Infinity")) {
				return Double.POSITIVE_INFINITY;
			}
			if (t.equals("-Infinity")) {
				return Double.NEGATIVE_INFINITY;
			}
			char last = t.charAt(t.length() - 1);
			if (!Character.isDigit(last) && last != '.') {
				return Double.NaN;
			}
			return Double.parseDouble(t);
		} catch (NumberFormatException ex) {
			return Double.NaN;
		}
	}

	public boolean isString() {
		return true;
	}

	public String stringValue() {
		return value;
	}

	public double numberValue() {
		return numberValue(value);
	}

	public boolean booleanValue() {
		return booleanValue(value);
	}

	public Object toJavaObject() {
		return value;
	}

	public boolean equals(Object o) {
		return o instanceof FBSString && ((FBSString) o).value.equals(value);
	}

	public int hashCode() {
		return value.hashCode();
	}
}
