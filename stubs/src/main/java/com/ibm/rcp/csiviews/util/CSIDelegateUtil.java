// Stand-in for the desktop client platform's CSI views: finds delegates and shared properties of the navigator; no store is registered here, so lookups find nothing.
package com.ibm.rcp.csiviews.util;

import com.ibm.csi.IDesignDelegate;
import com.ibm.csi.IRuntimeDelegate;
import com.ibm.csi.keys.IDocumentStoreKey;
import com.ibm.csi.types.ServiceException;

public class CSIDelegateUtil {
	public static IRuntimeDelegate getRuntimeDelegate(String url) {
		return null;
	}

	public static IDesignDelegate getDesignDelegate(String url) throws ServiceException {
		throw new ServiceException("No design delegate for " + url);
	}

	public static IDocumentStoreKey getDocumentStoreKey(String url) throws ServiceException {
		throw new ServiceException("No document store for " + url);
	}

	/* Properties shared by the open navigators (e.g. the open outline); none are open here. */
	public static boolean hasProperty(String name) {
		return false;
	}

	public static Object getProperty(String name) {
		return null;
	}
}
