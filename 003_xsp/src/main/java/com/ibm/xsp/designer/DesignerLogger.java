/*
 * Holds two log managers, each loaded once when the class initializes; get returns the general
 * designer one, not the application one.
 */
package com.ibm.xsp.designer;

import com.ibm.commons.log.Log;
import com.ibm.commons.log.LogMgr;

/**
 * Loggers of the design-element runtime.
 */
public class DesignerLogger extends Log {
	public static LogMgr DESIGNER = load("com.ibm.xsp.designer"); //$NON-NLS-1$
	public static LogMgr APPLICATION = load("com.ibm.xsp.designer.application"); //$NON-NLS-1$

	public static LogMgr get() {
		return DESIGNER;
	}
}
