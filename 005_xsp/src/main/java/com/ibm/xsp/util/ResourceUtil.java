package com.ibm.xsp.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.osgi.storage.url.BundleURLConnection;

/**
 * Browse resources from the application.
 */
public class ResourceUtil {
    
    /**
     * Return an href that can be used to reference a resource with a given name.
     * @param resourceName
     * @return the resource name unchanged
     */
    public static String getHref(String resourceName) {
        return getHref(resourceName, true);
    }

    /**
     * The addRequestPath flag is not used; the name is always returned unchanged.
     */
    public static String getHref(String resourceName, boolean addRequestPath) {
        return resourceName;
    }
    
    /**
     * Get the local URL for a resource.
     * <p>In certain cases, the getHref method doesn't return an href that points to the 
     * local resource and the plugin needs to be handled differently.</p>
     * @param resourceName
     * @return
     */
    public static String getLocalHref(String resourceName) {
        ClassLoader classLoader = ResourceUtil.class.getClassLoader();
        URL url = classLoader.getResource(resourceName);
        if(url!=null) {
            try {
                URLConnection connection = url.openConnection();
                // Inside an OSGi bundle the connection can resolve to a file URL, which is
                // preferred when available.
                if(connection instanceof BundleURLConnection) {
                    url = ((BundleURLConnection)connection).getFileURL();
                }
            } catch(IOException ex) {
                // Keep the original URL
            }
        }
        // Falls back to the plain resource name when the class loader cannot find it.
        return url==null ? resourceName : url.toExternalForm();
    }
}
