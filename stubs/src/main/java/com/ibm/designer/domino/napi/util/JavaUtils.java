// Stand-in for the document database API: native API, string helpers.
package com.ibm.designer.domino.napi.util;

public class JavaUtils {
	private JavaUtils() {
	}

	public static boolean startsWith(String s, char c) {
		return s != null && s.length() > 0 && s.charAt(0) == c;
	}

	public static boolean endsWith(String s, char c) {
		return s != null && s.length() > 0 && s.charAt(s.length() - 1) == c;
	}
}
