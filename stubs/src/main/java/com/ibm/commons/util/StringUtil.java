// Stand-in for the outside utility library (com.ibm.commons): string helpers.
package com.ibm.commons.util;

import java.util.ArrayList;
import java.util.Collection;

public class StringUtil {

	public static final String EMPTY_STRING = "";
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	public static boolean isEmpty(String s) {
		return s==null || s.length()==0;
	}
	public static boolean isNotEmpty(String s) {
		return s!=null && s.length()>0;
	}

	/**
	 * Replaces {0}, {1}... with the string value of the matching parameter; other text, and a
	 * placeholder without a parameter, is kept.
	 */
	public static String format(String fmt, Object... params) {
		if(fmt==null) {
			return null;
		}
		StringBuilder b = new StringBuilder(fmt.length()+32);
		int len = fmt.length();
		for(int i=0; i<len; i++) {
			char c = fmt.charAt(i);
			if(c=='{') {
				int end = fmt.indexOf('}',i+1);
				if(end>i+1) {
					String n = fmt.substring(i+1,end);
					boolean digits = n.length()<9;
					for(int j=0; j<n.length(); j++) {
						if(!Character.isDigit(n.charAt(j))) { digits=false; break; }
					}
					if(digits) {
						int idx = Integer.parseInt(n);
						if(params!=null && idx<params.length) {
							b.append(params[idx]);
							i = end;
							continue;
						}
					}
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	public static boolean equals(String s1, String s2) {
		if(s1==null) s1 = EMPTY_STRING;
		if(s2==null) s2 = EMPTY_STRING;
		return s1.equals(s2);
	}
	/**
	 * Objects compare by their string values, null being the empty string.
	 */
	public static boolean equals(Object o1, Object o2) {
		return equals(o1!=null ? o1.toString() : null, o2!=null ? o2.toString() : null);
	}
	public static boolean equalsIgnoreCase(String s1, String s2) {
		if(s1==null) s1 = EMPTY_STRING;
		if(s2==null) s2 = EMPTY_STRING;
		return s1.equalsIgnoreCase(s2);
	}
	public static int compareTo(String s1, String s2) {
		if(s1==null) s1 = EMPTY_STRING;
		if(s2==null) s2 = EMPTY_STRING;
		return s1.compareTo(s2);
	}
	public static int compareToIgnoreCase(String s1, String s2) {
		if(s1==null) s1 = EMPTY_STRING;
		if(s2==null) s2 = EMPTY_STRING;
		return s1.compareToIgnoreCase(s2);
	}

	public static String replace(String s, char oldChar, char newChar) {
		return s!=null ? s.replace(oldChar,newChar) : null;
	}
	public static String replace(String s, String oldText, String newText) {
		if(s==null || isEmpty(oldText)) {
			return s;
		}
		return s.replace(oldText, newText!=null?newText:EMPTY_STRING);
	}

	public static String[] splitString(String s, char sep) {
		return splitString(s, String.valueOf(sep), false);
	}
	public static String[] splitString(String s, char sep, boolean trim) {
		return splitString(s, String.valueOf(sep), trim);
	}
	/**
	 * Splits on each occurrence of the separator; an empty or null string gives an empty array.
	 */
	public static String[] splitString(String s, String sep, boolean trim) {
		if(isEmpty(s)) {
			return EMPTY_STRING_ARRAY;
		}
		ArrayList<String> l = new ArrayList<String>();
		int pos = 0;
		while(true) {
			int next = s.indexOf(sep,pos);
			String part = next<0 ? s.substring(pos) : s.substring(pos,next);
			l.add(trim ? part.trim() : part);
			if(next<0) {
				break;
			}
			pos = next+sep.length();
		}
		return l.toArray(new String[l.size()]);
	}

	public static int indexOfIgnoreCase(String s, String what) {
		return indexOfIgnoreCase(s, what, 0);
	}
	public static int indexOfIgnoreCase(String s, String what, int from) {
		if(s==null || what==null) {
			return -1;
		}
		int max = s.length()-what.length();
		for(int i=Math.max(from,0); i<=max; i++) {
			if(s.regionMatches(true, i, what, 0, what.length())) {
				return i;
			}
		}
		return -1;
	}
	public static int lastIndexOfIgnoreCase(String s, String what) {
		if(s==null || what==null) {
			return -1;
		}
		for(int i=s.length()-what.length(); i>=0; i--) {
			if(s.regionMatches(true, i, what, 0, what.length())) {
				return i;
			}
		}
		return -1;
	}
	public static boolean endsWithIgnoreCase(String s, String end) {
		return s!=null && end!=null && s.length()>=end.length()
			&& s.regionMatches(true, s.length()-end.length(), end, 0, end.length());
	}

	/**
	 * True when value equals one of the entries of the array.
	 */
	public static boolean isContainedWithin(String value, String[] values) {
		if(values!=null) {
			for(int i=0; i<values.length; i++) {
				if(equals(value, values[i])) {
					return true;
				}
			}
		}
		return false;
	}

	public static String[] toStringArray(Collection<?> c) {
		if(c==null) {
			return EMPTY_STRING_ARRAY;
		}
		String[] a = new String[c.size()];
		int i = 0;
		for(Object o: c) {
			a[i++] = o!=null ? o.toString() : null;
		}
		return a;
	}
	/**
	 * Text of an array as comma separated values; maxLength<0 keeps each value whole, and at most
	 * maxCount values are shown.
	 */
	public static String toStringArray(Object[] a, int maxLength, int maxCount) {
		if(a==null) {
			return "null";
		}
		StringBuilder b = new StringBuilder();
		for(int i=0; i<a.length && i<maxCount; i++) {
			if(i>0) b.append(',');
			String s = String.valueOf(a[i]);
			if(maxLength>=0 && s.length()>maxLength) {
				s = s.substring(0,maxLength)+"...";
			}
			b.append(s);
		}
		if(a.length>maxCount) {
			b.append(",...");
		}
		return b.toString();
	}

	public static String toString(Object o) {
		return o!=null ? o.toString() : EMPTY_STRING;
	}

	/**
	 * Hex digits of the value, left-padded with zeros to the given width.
	 */
	public static String toUnsignedHex(int value, int width) {
		String s = Integer.toHexString(value).toUpperCase();
		StringBuilder b = new StringBuilder(width);
		for(int i=s.length(); i<width; i++) {
			b.append('0');
		}
		return b.append(s).toString();
	}

	public static boolean isTrueValue(String s) {
		if(s==null) return false;
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on");
	}
	public static boolean isFalseValue(String s) {
		if(s==null) return false;
		s = s.trim();
		return s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off");
	}
}
