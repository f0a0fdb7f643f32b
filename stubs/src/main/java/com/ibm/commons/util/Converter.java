// Stand-in for the outside utility library (com.ibm.commons): locale tolerant number parsing.
package com.ibm.commons.util;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Converter {

	/**
	 * Parses a number written with either '.' or the locale's decimal separator; grouping
	 * separators of the locale are dropped. Throws NumberFormatException for other text.
	 */
	public static Double parseFloatWithDecimalSeparatorTolerance(String value, Locale locale) {
		if(value==null) {
			throw new NumberFormatException("null");
		}
		DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(locale!=null?locale:Locale.getDefault());
		char dec = sym.getDecimalSeparator();
		char group = sym.getGroupingSeparator();
		StringBuilder b = new StringBuilder(value.length());
		String s = value.trim();
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if(c==dec || c=='.') {
				b.append('.');
			} else if(c==group || (Character.isSpaceChar(c) && Character.isSpaceChar(group))) {
				continue;
			} else {
				b.append(c);
			}
		}
		return Double.valueOf(b.toString());
	}
}
