/*
 * Gives localized message strings for this package through one ResourceHandlerImpl, created on
 * first use and shared afterwards.
 */
package com.ibm.xsp.mum;

import com.ibm.xsp.core.ResourceHandlerImpl;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Messages of the widget part, from com/ibm/xsp/mum/messages.properties.
 */
public class ResourceHandler {

	private static ResourceHandlerImpl s_impl;

	private static ResourceHandlerImpl impl() {
		if (s_impl == null) {
			// Creation runs inside doPrivileged, so it is checked against this class's permissions
			// rather than those of its callers.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					s_impl = new ResourceHandlerImpl(ResourceHandler.class, "messages", "messages"); //$NON-NLS-1$ //$NON-NLS-2$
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
