// Stand-in for the web adapter's loggers (com.ibm.domino.xsp.adapter).
package com.ibm.domino.xsp.adapter;

import com.ibm.commons.log.Log;
import com.ibm.commons.log.LogMgr;

public class AdapterLogger extends Log {
	public static final LogMgr ADAPTER = load("com.ibm.domino.xsp.adapter");
	public static final LogMgr MODULE = load("com.ibm.domino.xsp.adapter.module");
	public static final LogMgr CLASSLOADER = load("com.ibm.domino.xsp.adapter.classloader");
	public static final LogMgr NOTESCONTEXT = load("com.ibm.domino.xsp.adapter.notescontext");
	public static final LogMgr NOTESURL = load("com.ibm.domino.xsp.adapter.notesurl");
	public static final LogMgr TIMEOUT = load("com.ibm.domino.xsp.adapter.timeout");
}
