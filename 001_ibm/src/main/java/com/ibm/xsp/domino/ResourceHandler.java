/*
 * Gives static access to localized strings by delegating to one ResourceHandlerImpl that is built
 * on first use.
 */
package com.ibm.xsp.domino;

import com.ibm.xsp.core.ResourceHandlerImpl;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class ResourceHandler {

	private static ResourceHandlerImpl s_impl;
	private static ResourceHandlerImpl impl() {
		if (s_impl == null) {
			// Builds the instance inside doPrivileged, so construction runs with this class's
			// permissions rather than the caller's.
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					s_impl = new ResourceHandlerImpl(ResourceHandler.class, "messages", "domino"); //$NON-NLS-1$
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
