package com.ibm.xsp.rcp;

import com.ibm.commons.log.Log;
import com.ibm.commons.log.LogMgr;

/**
 * Loggers of the desktop client part.
 */
public class RcpLogger extends Log {
	/**
	 * Both are loaded once, when the class loads.
	 */
	public static LogMgr RCP = load("com.ibm.xsp.rcp");
	public static LogMgr PRELOAD = load("com.ibm.xsp.rcp.preload");
}
