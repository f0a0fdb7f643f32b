// Stand-in for the outside utility library (com.ibm.commons): creates the loggers of Log.load.
package com.ibm.commons.log;

public abstract class LogMgrFactory {
	public abstract LogMgr createLogMgr(String name, String description);
}
