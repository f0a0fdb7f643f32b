// Stand-in for the outside utility library (com.ibm.commons): text encoding helpers.
package com.ibm.commons.util;

public class TextUtil {

	/**
	 * Escapes the XML special characters so the text can go in element content or attributes.
	 */
	public static String toXMLString(String s) {
		if(s==null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length()+16);
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '<':	b.append("&lt;"); break;
				case '>':	b.append("&gt;"); break;
				case '&':	b.append("&amp;"); break;
				case '"':	b.append("&quot;"); break;
				case '\'':	b.append("&apos;"); break;
				default:	b.append(c);
			}
		}
		return b.toString();
	}
}
