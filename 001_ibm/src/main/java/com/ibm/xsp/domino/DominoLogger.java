/*
 * Holds one shared LogMgr for each area of this package, created once when the class initializes
 * by calling the inherited load with a dotted name under a common prefix.
 */
package com.ibm.xsp.domino;

import com.ibm.commons.log.Log;
import com.ibm.commons.log.LogMgr;

public class DominoLogger extends Log {
	public static LogMgr CORE  = load("com.ibm.xsp.domino");
	public static LogMgr VIEW  = load("com.ibm.xsp.domino.view");
	public static LogMgr VIEW_NAV  = load("com.ibm.xsp.domino.view.navigator");
	public static LogMgr DOCUMENT  = load("com.ibm.xsp.domino.document");
	public static LogMgr RICHTEXT  = load("com.ibm.xsp.domino.richtext");
	/**
	 * Unlike the other loggers, this one also gets a localized description looked up through
	 * ResourceHandler, so initializing this class also builds that resource loader.
	 */
	public static LogMgr FILE_SYSTEM  = load("com.ibm.xsp.domino.filesystem",
						ResourceHandler.getString("DominoLogger.AccesstotheNSFruntimefilesystemli")); 
	public static LogMgr TAGCLOUD  = load("com.ibm.xsp.domino.app.tagcloud");
	public static LogMgr PROVISIONING = load("com.ibm.xsp.domino.provisioning");
	public static LogMgr PLATFORM = load("com.ibm.xsp.domino.platform");
	public static LogMgr ACTIONS = load("com.ibm.xsp.domino.actions");
}
