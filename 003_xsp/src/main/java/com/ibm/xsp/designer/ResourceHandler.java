/*
 * Gives static access to localized message strings through one shared ResourceHandlerImpl, built
 * on first use for this class with the names "messages" and "designer"; getString and
 * getLoggingString both look keys up through it.
 */
package com.ibm.xsp.designer;

import com.ibm.xsp.core.ResourceHandlerImpl;

import java.security.AccessController;
import java.security.PrivilegedAction;

@SuppressWarnings("unchecked")
public class ResourceHandler {
    
    
    private static ResourceHandlerImpl s_impl;

    
    private static ResourceHandlerImpl impl() {
        if(s_impl==null) {
            // Construction runs inside doPrivileged so that it uses this class's own permissions
            // rather than those of the calling code.
            AccessController.doPrivileged(new PrivilegedAction(){
                public Object run() {
                    s_impl = new ResourceHandlerImpl(ResourceHandler.class, "messages", "designer");
                    return null;
                }
            });
        }
        return s_impl;
    }

    public static String getLoggingString( String key ) {
        return impl().getLoggingString(key);
    }

	public static String getString( String key ) {
        return impl().getString(key);
	}

}
