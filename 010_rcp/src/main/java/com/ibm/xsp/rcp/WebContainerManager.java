/*
 * Tracks the web container's HTTP port and starts the container bundle when needed. settingsAdded
 * and settingsModified copy the port from a configuration dictionary into one field.
 * settingsRemoved resets that field to 0. getPort reads the field, and if it is still 0 it first
 * tries to start the container bundle.
 */
package com.ibm.xsp.rcp;

import com.ibm.commons.util.TDiag;
import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;

import java.util.Dictionary;
import java.util.Enumeration;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * HTTP container manager
 */
public class WebContainerManager implements HttpSettingListener {
	
	private static WebContainerManager manager = null;
    
    /**
     * A value of 0 means no port is known yet, and getPort treats it as the signal to start the
     * container bundle.
     */
    private int httpPort = 0;
	
    private WebContainerManager() {
    }
    
    /**
     * Get manager instance
     * @return WebContainerManager
     */
    public static WebContainerManager getInstance() {
        if (manager == null) {
        	manager = new WebContainerManager();
        }
        return manager;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvc.webcontainer.listeners.HttpSettingListener#settingsAdded(java.lang.String, java.util.Dictionary)
     */
    public void settingsAdded(String pid, Dictionary properties) {
        scanSettings(properties);
    }
    
    /**
     * Walks every key and keeps the value of "http.port", which must be an Integer for the cast
     * and unboxing to work; a dictionary without that key leaves the previous port unchanged.
     */
    private void scanSettings(Dictionary properties) {
        for (Enumeration enm=properties.keys(); enm.hasMoreElements();) {
            String key = (String)enm.nextElement();
            if("http.port".equals(key)) {
                this.httpPort = (Integer)properties.get(key);
                TDiag.trace("Found http port {0}", new Object[]{""+httpPort});
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvc.webcontainer.listeners.HttpSettingListener#settingsModified(java.lang.String, java.util.Dictionary)
     */
    public void settingsModified(String pid, Dictionary properties) {
        scanSettings(properties);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvc.webcontainer.listeners.HttpSettingListener#settingsRemoved(java.lang.String)
     */
    public void settingsRemoved(String pid) {
    	httpPort = 0;
    }
    

    /**
     * Get initialized HTTP port.
     * @return HTTP port
     */
	public int getPort() {
		if ( RcpLogger.RCP.isInfoEnabled() ) {
			RcpLogger.RCP.infop(this, "getPort", ResourceHandler.getLoggingString("info.WebContainerManager.Gettingtheport"), new Object[]{""});
		}
		
        if (httpPort == 0) {
            final Bundle bundle = Platform.getBundle("com.ibm.pvc.webcontainer");
            // This is true only when the bundle exists and is in none of the UNINSTALLED, STARTING
            // or ACTIVE states; for example RESOLVED (4) masked with 1|8|32 gives 0, so it gets
            // started, while ACTIVE (32) gives 32 and is left alone.
            final boolean startBundle = (bundle != null && (bundle.getState() & (Bundle.UNINSTALLED | Bundle.STARTING | Bundle.ACTIVE)) == 0);
            if ( RcpLogger.RCP.isInfoEnabled() ) {
				if ( bundle == null ) {
					RcpLogger.RCP.infop(this, "getPort", ResourceHandler.getLoggingString("info.WebContainerManager.Bundlenotfound0"), new Object[]{"com.ibm.pvc.webcontainer"});
				} else if ( startBundle ) {
					RcpLogger.RCP.infop(this, "getPort", ResourceHandler.getLoggingString("info.WebContainerManager.Bundlenotstarted0State1"), new Object[]{"com.ibm.pvc.webcontainer"});
				} else {
					RcpLogger.RCP.infop(this, "getPort", ResourceHandler.getLoggingString("info.WebContainerManager.bundleisstartedcorrectly0"), new Object[]{"com.ibm.pvc.webcontainer"});
				}
			}
            if (startBundle) {
                try {
                    // START_TRANSIENT starts the bundle without marking it to be restarted on the
                    // next framework launch.
                    bundle.start(Bundle.START_TRANSIENT);
                } catch (BundleException e) {
                    if ( RcpLogger.RCP.isWarnEnabled() ) {
            			RcpLogger.RCP.warnp(this, "getPort", ResourceHandler.getLoggingString("warn.WebContainerManager.Failedtostartbundle0"), new Object[]{"com.ibm.pvc.webcontainer"});
                    }
                    throw new IllegalStateException(e.getMessage());
                }
            }            
        }
        // Returns the field as it stands after any start attempt, which stays 0 until a settings
        // callback has stored a port.
        return httpPort;
	}
}
