// Stand-in for the outside utility library (com.ibm.commons): loggers over java.util.logging.
package com.ibm.commons.log.jdk;

import java.util.logging.Logger;

import com.ibm.commons.log.LogMgr;
import com.ibm.commons.log.LogMgrFactory;

public class JdkLogMgrFactory extends LogMgrFactory {

	@Override
	public LogMgr createLogMgr(String name, String description) {
		return new LogMgr(Logger.getLogger(name));
	}
}
