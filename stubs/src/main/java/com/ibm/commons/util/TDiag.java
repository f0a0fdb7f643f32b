// Stand-in for the outside utility library (com.ibm.commons): diagnostic console output.
package com.ibm.commons.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TDiag {

	private static final Logger LOG = Logger.getLogger("com.ibm.commons.diag");

	public static void console(String msg, Object... params) {
		System.out.println(StringUtil.format(msg, params));
	}
	public static void trace(String msg, Object... params) {
		if(LOG.isLoggable(Level.FINE)) {
			LOG.fine(StringUtil.format(msg, params));
		}
	}
	public static void exception(Throwable t, String msg, Object... params) {
		LOG.log(Level.WARNING, msg!=null ? StringUtil.format(msg, params) : String.valueOf(t), t);
	}
	public static void exception(Throwable t) {
		exception(t, null);
	}
}
