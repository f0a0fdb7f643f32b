/*
 * Starts the plugin and offers a resource lookup across bundle dependencies. On start, if the
 * bootstrap environment reports a server, or no bootstrap environment exists, it loads an
 * initializer class from this bundle by reflection and calls its static init method with the
 * bundle context. The lookup searches this bundle first. It then searches, depth first, each
 * bundle named in a Require-Bundle header, recursively. A shared visited set keeps each dependency
 * entry from being searched twice.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.designer.runtime.domino.bootstrap.BootstrapEnvironment;

import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Initializes the com.ibm.domino.xsp.module.nsf plugin
 * 
 */
public class Activator extends Plugin {
	
	private static Activator plugin;

	public Activator() {
		// The framework creates the activator, so getDefault returns null until that happens.
		plugin = this;
	}

	@Override  // BundleActivator
    public void start( BundleContext context ) throws Exception {
        super.start(context);
    	
        BootstrapEnvironment be = BootstrapEnvironment.getInstance();
        // A missing bootstrap environment is treated as running on a server.
        boolean onServer = (be != null) ? be.isOnServer() : true;
        if( onServer ) {
        	// Initialize the Domino classes through reflection
    		try {
    			Class<?> z = context.getBundle().loadClass("com.ibm.xsp.domino.Initializer");
    			// The method is static, so the target is null. Any failure, including a missing
    			// class, is swallowed, so start never fails because of initialization.
    			z.getMethod("init", BundleContext.class).invoke(null, context);
        	}
        	catch( Throwable x ) {
        		// Ignored
        	}
        }
    }

	public static Activator getDefault() {
		return plugin;
	}


	/**
	 * Finds a resource while visiting all dependencies.
	 * 
	 * @param resourceName	name of the Resource
	 */
	public static URL findResource(final String resourceName) {
		// One visited set is shared through the whole recursion, which stops cycles between
		// bundles that require each other.
		HashSet<String> visitedPlugins = new HashSet<String>();
		final URL url = findResource(getDefault().getBundle(), resourceName, visitedPlugins);
		return url;
	}
    
    /**
     * Recursively scan the dependencies for the given resource
     *  
     * @param bundle         current bundle
     * @param resourceName   resource to search for.
     */
    public static URL findResource( Bundle bundle, String resourceName, HashSet<String> visited ) {
        if( bundle == null ) {
        	return null;
        }
        
		// First search in the bundle itself
    	URL url = bundle.getResource(resourceName);
		if( url != null ) {
            return url;
        }
		// Then search the bundles listed in Require-Bundle
		Dictionary dict = bundle.getHeaders();
		Enumeration enumeration = dict.keys();
		while( enumeration.hasMoreElements() ) {
			final String key = (String) enumeration.nextElement();
			if( "Require-Bundle".equalsIgnoreCase(key) ) {
				final String values = (String)dict.get(key); 
				// Tokens are the raw comma-separated entries, still carrying any attributes after
				// ';'. The visited set is keyed by these raw tokens, while the bundle lookup uses
				// the stripped id.
				StringTokenizer st = new StringTokenizer(values, ",");
				while( st.hasMoreTokens() ) {
					String pluginId = st.nextToken();
					if( !visited.contains(pluginId) ) {
						visited.add(pluginId);
						// When no bundle with that id is installed, the recursive call gets null
						// and returns null at once.
						Bundle reqBundle = Platform.getBundle(getBundleId(pluginId));
						url = findResource( reqBundle, resourceName, visited );
						if( url != null ) {
				            return url;
				        }
					}
				}
			}
		}
		
        return null;
    }
        
	private static String getBundleId( String pluginId ) {
        // For example, "com.x;bundle-version=1.0" gives "com.x", and a token with no ';' is
        // returned unchanged.
        int iIndex = pluginId.indexOf(";");
        if( iIndex == -1 )
            return pluginId;
        return pluginId.substring(0, iIndex);
	}
}
