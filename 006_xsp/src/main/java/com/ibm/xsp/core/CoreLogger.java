package com.ibm.xsp.core;

import com.ibm.commons.log.Log;
import com.ibm.commons.log.LogMgr;

/**
 * Loggers of the core runtime.
 */
public class CoreLogger extends Log {
	/**
	 * This is the logger that get() gives.
	 */
	public static LogMgr CORE = load("com.ibm.xsp.core"); //$NON-NLS-1$
	public static LogMgr PAGE_COMPILED = load("com.ibm.xsp.page.compiled"); //$NON-NLS-1$

	public static LogMgr get() {
		return CORE;
	}
}
