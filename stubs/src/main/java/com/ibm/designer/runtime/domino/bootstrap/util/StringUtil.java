// Stand-in for the web server's bootstrap string helpers (com.ibm.designer.runtime.domino.bootstrap.util).
package com.ibm.designer.runtime.domino.bootstrap.util;

import java.text.MessageFormat;
import java.util.ArrayList;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s==null || s.length()==0;
	}

	public static boolean isNotEmpty(String s) {
		return s!=null && s.length()>0;
	}

	public static boolean equals(String s1, String s2) {
		if(s1==null) {
			return s2==null || s2.length()==0;
		}
		if(s2==null) {
			return s1.length()==0;
		}
		return s1.equals(s2);
	}

	/** Formats with {0}, {1}... place holders; null arguments print as "null". */
	public static String format(String fmt, Object... params) {
		if(fmt==null) {
			return null;
		}
		return MessageFormat.format(fmt.replace("'", "''"), params);
	}

	/** Splits at sep; with trim, each part is trimmed. An empty string gives no part. */
	public static String[] splitString(String s, char sep, boolean trim) {
		ArrayList<String> l = new ArrayList<String>();
		if(isNotEmpty(s)) {
			int start = 0;
			while(true) {
				int pos = s.indexOf(sep, start);
				String part = pos<0 ? s.substring(start) : s.substring(start, pos);
				l.add(trim ? part.trim() : part);
				if(pos<0) {
					break;
				}
				start = pos+1;
			}
		}
		return l.toArray(new String[l.size()]);
	}
}
