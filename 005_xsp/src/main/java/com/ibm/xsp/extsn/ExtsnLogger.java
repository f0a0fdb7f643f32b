/*
 * Declares the library's LogMgr instances, each loaded once by name when the class initializes;
 * get returns the general EXTSN one.
 */
package com.ibm.xsp.extsn;

import com.ibm.commons.log.Log;
import com.ibm.commons.log.LogMgr;

/**
 * Loggers of the extension library.
 */
public class ExtsnLogger extends Log {
	public static LogMgr EXTSN = load("com.ibm.xsp.extsn"); //$NON-NLS-1$
	public static LogMgr COMPONENTS = load("com.ibm.xsp.extsn.components"); //$NON-NLS-1$
	public static LogMgr MINIFIER_DEP = load("com.ibm.xsp.minifier.dependencies"); //$NON-NLS-1$
	public static LogMgr MINIFIER_DOJO = load("com.ibm.xsp.minifier.dojo"); //$NON-NLS-1$

	public static LogMgr get() {
		return EXTSN;
	}
}
