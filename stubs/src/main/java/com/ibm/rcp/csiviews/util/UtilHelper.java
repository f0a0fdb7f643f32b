// Stand-in for the desktop client platform's CSI views: helpers of the views; logs the start (0) and end (1) of a federated source step.
package com.ibm.rcp.csiviews.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.csi.keys.IDocumentStoreKey;

public class UtilHelper {
	private static final Logger logger = Logger.getLogger(UtilHelper.class.getName());

	public static void logFed(IDocumentStoreKey source, String step, int phase) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine((phase == 0 ? "begin " : "end ") + step + " " + (source == null ? "" : source.getUniqueId()));
		}
	}
}
