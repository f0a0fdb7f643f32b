// Stand-in for the server's XPages command manager (com.ibm.domino.xsp.bridge.http.engine): its log, found by name.
package com.ibm.domino.xsp.bridge.http.engine;

import java.util.logging.Level;
import java.util.logging.Logger;

public class XspCmdManager {
	private static final Logger LOGGER = Logger.getLogger("com.ibm.domino.xsp.bridge.http");

	public static void log(String message) {
		LOGGER.info(message);
	}

	public static void log(Throwable t) {
		LOGGER.log(Level.SEVERE, t!=null ? t.getMessage() : null, t);
	}
}
