// Stand-in for the outside utility library (com.ibm.commons): the platform the runtime runs on.
package com.ibm.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.commons.log.Log;
import com.ibm.commons.log.LogMgrFactory;
import com.ibm.commons.log.jdk.JdkLogMgrFactory;
import com.ibm.commons.platform.IPlatformFactory;
import com.ibm.commons.platform.WebAppServerPlatform;
import com.ibm.commons.util.StringUtil;

/**
 * The single platform instance is made on first use by the IPlatformFactory named in the system
 * property "com.ibm.commons.platform", else by the first one registered as a service
 * (META-INF/services/com.ibm.commons.platform.IPlatformFactory), else a plain
 * WebAppServerPlatform. Its log factory is then installed for Log.load.
 */
public abstract class Platform {

	public static final String FACTORY_PROPERTY = "com.ibm.commons.platform";

	private static Platform instance;
	private static boolean creating;

	/**
	 * While the platform is being constructed, calls from its constructors get the instance
	 * under construction.
	 */
	public static synchronized Platform getInstance() {
		if(instance==null && !creating) {
			creating = true;
			boolean done = false;
			try {
				Platform p = createPlatform();
				Log.setLogMgrFactory(p.createLogMgrFactory());
				instance = p;
				done = true;
			} finally {
				creating = false;
				if(!done) {
					instance = null;
				}
			}
		}
		return instance;
	}

	protected Platform() {
		synchronized(Platform.class) {
			if(creating && instance==null) {
				instance = this;
			}
		}
	}
	private static Platform createPlatform() {
		IPlatformFactory f = null;
		String cls = System.getProperty(FACTORY_PROPERTY);
		if(StringUtil.isNotEmpty(cls)) {
			try {
				f = (IPlatformFactory)Class.forName(cls, true, Thread.currentThread().getContextClassLoader()).newInstance();
			} catch(Exception e) {
				throw new IllegalStateException("Cannot create the platform factory "+cls, e);
			}
		} else {
			Iterator<IPlatformFactory> it = ServiceLoader.load(IPlatformFactory.class).iterator();
			if(it.hasNext()) {
				f = it.next();
			}
		}
		Platform p = f!=null ? f.createPlatform() : null;
		return p!=null ? p : new WebAppServerPlatform();
	}

	public abstract String getName();

	public boolean isPlatform(String name) {
		return StringUtil.equals(getName(), name);
	}

	protected LogMgrFactory createLogMgrFactory() {
		return new JdkLogMgrFactory();
	}

	public void log(Throwable t) {
		Logger.getLogger(getClass().getName()).log(Level.SEVERE, String.valueOf(t.getMessage()), t);
	}
	public void log(String message) {
		Logger.getLogger(getClass().getName()).info(message);
	}
	public void log(String message, Object... params) {
		log(StringUtil.format(message, params));
	}

	public PrintStream getOutputStream() {
		return System.out;
	}

	public String getProperty(String key) {
		return System.getProperty(key);
	}

	/**
	 * A feature is on when its property holds a true value ("true", "1", ...).
	 */
	public boolean isFeatureEnabled(String featureId) {
		return StringUtil.isTrueValue(getProperty(featureId));
	}

	/**
	 * Platform specific facilities by key; none here.
	 */
	public Object getObject(String key) {
		return null;
	}

	/**
	 * File of a global resource such as "/properties/xsp.properties"; none here.
	 */
	public File getGlobalResourceFile(String resourceName) {
		return null;
	}
	/**
	 * Opens the file of the resource; null when there is none.
	 */
	public InputStream getGlobalResource(String resourceName) {
		File f = getGlobalResourceFile(resourceName);
		if(f!=null && f.isFile()) {
			try {
				return new FileInputStream(f);
			} catch(IOException e) {
				log(e);
			}
		}
		return null;
	}
}
