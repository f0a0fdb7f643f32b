// Stand-in for the desktop client's web container dispatcher (com.ibm.domino.xsp.bridge.websrv.servlets): its log.
package com.ibm.domino.xsp.bridge.websrv.servlets;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DispatcherServlet {
	private static final Logger LOGGER = Logger.getLogger("com.ibm.domino.xsp.bridge.websrv");

	public static void log(Throwable t) {
		LOGGER.log(Level.SEVERE, t!=null ? t.getMessage() : null, t);
	}

	public static void log(String message) {
		LOGGER.info(message);
	}
}
