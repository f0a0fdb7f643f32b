// Stand-in for the outside utility library (com.ibm.commons): path joining.
package com.ibm.commons.util;

public class PathUtil {

	/**
	 * Joins two path parts with exactly one separator between them.
	 */
	public static String concat(String p1, String p2, char sep) {
		if(StringUtil.isEmpty(p1)) {
			return p2!=null ? p2 : "";
		}
		if(StringUtil.isEmpty(p2)) {
			return p1;
		}
		boolean end = p1.charAt(p1.length()-1)==sep;
		boolean start = p2.charAt(0)==sep;
		if(end && start) {
			return p1+p2.substring(1);
		}
		if(end || start) {
			return p1+p2;
		}
		return p1+sep+p2;
	}

	/**
	 * Joins two parts of a path from the root: as concat, starting with the separator.
	 */
	public static String concatPath(String p1, String p2, char sep) {
		String s = concat(p1, p2, sep);
		return s.length()>0 && s.charAt(0)==sep ? s : sep+s;
	}
}
