// Stand-in for the outside utility library (com.ibm.commons): HTML encoding helpers.
package com.ibm.commons.util;

public class HtmlCommonsUtil {

	/**
	 * Text made safe for XHTML content: markup characters become entities.
	 */
	public static String toXhtml(String s) {
		return TextUtil.toXMLString(s);
	}
}
