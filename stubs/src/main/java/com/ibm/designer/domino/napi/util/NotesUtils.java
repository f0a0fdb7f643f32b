// Stand-in for the document database API: native API, design flag patterns.
package com.ibm.designer.domino.napi.util;

public class NotesUtils {
	private NotesUtils() {
	}

	/**
	 * Tests design flags against a pattern: sections each led by a mode, "+" any of the flags that
	 * follow, "-" none of them, "*" all of them. "+ab" is one section; "(" starts a pattern of several,
	 * e.g. "(+-n*g_": any of (none given), none of n, all of g and _.
	 */
	public static boolean CmemflagTestMultiple(String flags, String pattern) {
		String f = flags == null ? "" : flags;
		StringBuilder any = new StringBuilder();
		StringBuilder none = new StringBuilder();
		StringBuilder all = new StringBuilder();
		StringBuilder cur = all;
		for (int i = pattern.startsWith("(") ? 1 : 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '+') {
				cur = any;
			} else if (c == '-') {
				cur = none;
			} else if (c == '*') {
				cur = all;
			} else {
				cur.append(c);
			}
		}
		for (int i = 0; i < none.length(); i++) {
			if (f.indexOf(none.charAt(i)) >= 0) {
				return false;
			}
		}
		for (int i = 0; i < all.length(); i++) {
			if (f.indexOf(all.charAt(i)) < 0) {
				return false;
			}
		}
		if (any.length() == 0) {
			return true;
		}
		for (int i = 0; i < any.length(); i++) {
			if (f.indexOf(any.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}
}
