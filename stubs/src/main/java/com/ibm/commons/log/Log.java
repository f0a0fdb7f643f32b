// Stand-in for the outside utility library (com.ibm.commons): registry of named loggers.
package com.ibm.commons.log;

import java.util.HashMap;

import com.ibm.commons.log.jdk.JdkLogMgrFactory;

/**
 * Base of the classes holding a component's loggers. A name loaded twice gives the same logger.
 */
public class Log {

	private static LogMgrFactory factory = new JdkLogMgrFactory();
	private static final HashMap<String,LogMgr> loggers = new HashMap<String,LogMgr>();

	/**
	 * Installs the factory of the loggers loaded from now on.
	 */
	public static synchronized void setLogMgrFactory(LogMgrFactory f) {
		factory = f;
	}

	public static LogMgr load(String name) {
		return load(name, null);
	}
	public static synchronized LogMgr load(String name, String description) {
		LogMgr l = loggers.get(name);
		if(l==null) {
			l = factory.createLogMgr(name, description);
			loggers.put(name, l);
		}
		return l;
	}
}
