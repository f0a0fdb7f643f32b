package com.ibm.xsp.util;

/**
 * Helpers for the binding formulas "#{prefix:expression}" and "${prefix:expression}".
 */
public class ValueBindingUtil {

	/**
	 * "#{prefix:expression}" for type 1 (runtime), "${prefix:expression}" for type 0 (load time).
	 */
	public static String getExpressionString(String prefix, String expression, int type) {
		StringBuilder b = new StringBuilder();
		// Any type other than 0 gives a runtime "#{" formula.
		b.append(type==0 ? '$' : '#').append('{');
		// A null or empty prefix is left out: "#{a+b}".
		if(prefix!=null && prefix.length()>0) {
			b.append(prefix).append(':');
		}
		b.append(expression).append('}');
		return b.toString();
	}

	/**
	 * The expression of a formula without its delimiters and prefix: "#{javascript:a+b}" gives
	 * "a+b"; a text without delimiters is returned as is.
	 */
	public static String parseSimpleExpression(String formula) {
		String s = formula.trim();
		// At least three characters ("#{}") are needed before the delimiters can be stripped.
		if(s.length()>=3 && (s.charAt(0)=='#' || s.charAt(0)=='$') && s.charAt(1)=='{' && s.endsWith("}")) { //$NON-NLS-1$
			s = s.substring(2, s.length()-1);
			int colon = s.indexOf(':');
			// The text before the colon counts as a prefix only when it is all letters or digits,
			// so "#{a?b:c}" gives "a?b:c".
			if(colon>0 && isPrefix(s.substring(0, colon))) {
				s = s.substring(colon+1);
			}
		}
		return s;
	}

	private static boolean isPrefix(String s) {
		for(int i=0; i<s.length(); i++) {
			if(!Character.isLetterOrDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits a formula using the given prefix into its parts (the expression without delimiters
	 * and prefix, then the prefix): "#{id:button1}" with "id" gives {"button1","id"}.
	 */
	public static String[] splitFormula(String prefix, String formula) {
		String s = formula.trim();
		if(s.length()>=3 && (s.charAt(0)=='#' || s.charAt(0)=='$') && s.charAt(1)=='{' && s.endsWith("}")) { //$NON-NLS-1$
			s = s.substring(2, s.length()-1);
		}
		// Only the given prefix is removed; another prefix stays in the expression, and the given
		// prefix is returned either way.
		if(s.startsWith(prefix+':')) {
			s = s.substring(prefix.length()+1);
		}
		return new String[] { s.trim(), prefix };
	}
}
