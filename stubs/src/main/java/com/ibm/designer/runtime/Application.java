// Stand-in for the application runtime's application object (com.ibm.designer.runtime): properties, class loader and caches of one application.
package com.ibm.designer.runtime;

import com.ibm.commons.Platform;
import com.ibm.commons.vfs.VFSObjectCache;
import com.ibm.designer.runtime.directory.DirectoryServer;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlContext;
import java.util.Properties;

/**
 * An application of the runtime. Its properties are read from WEB-INF/xsp.properties of its
 * execution context, once, and again after a deployment ends.
 */
public abstract class Application {

	/** Finds the application of the current request; the platform object "com.ibm.xsp.designer.ApplicationFinder". */
	public interface IApplicationFinder {
		Application get();
	}

	public static final String PROPERTIES_FILE = "WEB-INF/xsp.properties";

	/** The application of the current request, or null outside of one. */
	public static Application get() {
		Object f = Platform.getInstance().getObject("com.ibm.xsp.designer.ApplicationFinder");
		if(f instanceof IApplicationFinder) {
			return ((IApplicationFinder)f).get();
		}
		return null;
	}

	private ExecutionContext executionContext;
	private Properties properties;
	private VFSObjectCache vfsCache;
	private boolean deploying;

	protected Application(ExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	public ClassLoader getClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	protected ClassLoader getClassLoaderForServices() {
		return getClassLoader();
	}

	public boolean isApplicationClass(Class<?> clazz) {
		return clazz.getClassLoader()==getClassLoader();
	}

	public abstract DirectoryServer getDirectoryServer();

	public AccessControlContext getAccessControlContext() {
		return null;
	}

	/** Gives the code running next the rights of the signer of the named resource. */
	public void setSecurity(String signedResourceName) {
	}

	// Properties

	public synchronized Properties getProperties() {
		if(properties==null) {
			Properties p = new Properties();
			InputStream is = executionContext!=null ? executionContext.getResourceAsStream(PROPERTIES_FILE) : null;
			if(is!=null) {
				try {
					try {
						p.load(is);
					} finally {
						is.close();
					}
				} catch(IOException ex) {
					Platform.getInstance().log(ex);
				}
			}
			if(deploying) {
				return p;
			}
			properties = p;
		}
		return properties;
	}

	public String getProperty(String name) {
		return getProperty(name, null);
	}

	public String getProperty(String name, String defaultValue) {
		String s = getProperties().getProperty(name);
		return s!=null ? s.trim() : defaultValue;
	}

	public int getPropertyAsInteger(String name, int defaultValue) {
		String s = getProperty(name);
		if(s!=null && s.length()>0) {
			try {
				return Integer.parseInt(s);
			} catch(NumberFormatException ex) {
				// Default value
			}
		}
		return defaultValue;
	}

	public long getPropertyAsLong(String name, long defaultValue) {
		String s = getProperty(name);
		if(s!=null && s.length()>0) {
			try {
				return Long.parseLong(s);
			} catch(NumberFormatException ex) {
				// Default value
			}
		}
		return defaultValue;
	}

	public boolean getPropertyAsBoolean(String name) {
		return getPropertyAsBoolean(name, false);
	}

	public boolean getPropertyAsBoolean(String name, boolean defaultValue) {
		String s = getProperty(name);
		if(s!=null && s.length()>0) {
			return s.equalsIgnoreCase("true");
		}
		return defaultValue;
	}

	public boolean isProfilerEnabled() {
		return getPropertyAsBoolean("xsp.profiler", false);
	}

	// Deployment

	/** While deploying, properties are read but not kept. */
	public synchronized void notifyDeploymentStarted() {
		deploying = true;
	}

	/** The properties and caches are read again from now on. */
	public synchronized void notifyDeploymentFinished() {
		deploying = false;
		properties = null;
		vfsCache = null;
	}

	public synchronized VFSObjectCache getVFSCache() {
		if(vfsCache==null) {
			vfsCache = new VFSObjectCache(executionContext.getVFS());
		}
		return vfsCache;
	}

	/** Drops what the application holds. */
	public synchronized void recycle() {
		properties = null;
		vfsCache = null;
	}
}
