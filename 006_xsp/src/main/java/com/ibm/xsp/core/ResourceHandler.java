package com.ibm.xsp.core;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Static accessor for the localized strings of the core runtime ("messages" and "core" bundles).
 */
public class ResourceHandler {

	private static ResourceHandlerImpl s_impl;

	/**
	 * The handler is created on first use only, not when the class loads.
	 */
	private static ResourceHandlerImpl impl() {
		if (s_impl == null) {
			// Runs inside a privileged block, so loading the bundles does not depend on the
			// permissions of the calling code.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					s_impl = new ResourceHandlerImpl(ResourceHandler.class, "messages", "core"); //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				}
			});
		}
		return s_impl;
	}

	public static String getLoggingString(String key) {
		return impl().getLoggingString(key);
	}

	public static String getString(String key) {
		return impl().getString(key);
	}
}
