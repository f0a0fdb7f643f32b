package com.ibm.xsp.config;

import com.ibm.commons.util.StringUtil;
import com.ibm.designer.runtime.DesignerRuntime;
import com.ibm.xsp.library.LibraryServiceLoader;
import com.ibm.xsp.library.LibraryWrapper;
import com.ibm.xsp.util.JavaScriptUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import com.sun.faces.config.ConfigureListener;

/**
 * Configures JSF for a web module, adding the faces-config files of the libraries
 * (META-INF/core-faces-config.xml...) to the ones of the module.
 */
public class ConfigureCoreListener extends ConfigureListener {

	private static final String CONFIG_FILES = "javax.faces.CONFIG_FILES"; //$NON-NLS-1$
	private static final String LIBRARY_PREFIX = "/.xsplibrary/"; //$NON-NLS-1$

	/**
	 * Start of an application: the runtime's script code runs in the shared script context of the
	 * application runtime, then JSF reads the configuration.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		JavaScriptUtil.initJSContext(DesignerRuntime.getJSContext());
		// JSF sees only the wrapped context while it reads the configuration.
		super.contextInitialized(new ServletContextEvent(wrap(event.getServletContext())));
	}

	/**
	 * The servlet context seen by JSF: the configuration files of the libraries are added to
	 * javax.faces.CONFIG_FILES and read from the class path of their library.
	 */
	private static ServletContext wrap(final ServletContext context) {
		// The list is built once here; a library loaded later is not added.
		final StringBuilder files = new StringBuilder();
		String own = context.getInitParameter(CONFIG_FILES);
		if(StringUtil.isNotEmpty(own)) {
			files.append(own);
		}
		// A library "lib1" declaring "META-INF/a.xml" adds "/.xsplibrary/lib1/META-INF/a.xml",
		// comma-separated after the module's own files.
		for(LibraryWrapper lib: LibraryServiceLoader.getLibraries()) {
			String[] f = lib.getFacesConfigFiles();
			if(f==null) {
				continue;
			}
			for(String path: f) {
				if(files.length()>0) {
					files.append(',');
				}
				files.append(LIBRARY_PREFIX).append(lib.getLibraryId()).append('/').append(path);
			}
		}
		return (ServletContext)Proxy.newProxyInstance(ConfigureCoreListener.class.getClassLoader(), new Class<?>[] { ServletContext.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				// Only CONFIG_FILES is answered here; with no files at all it is an empty string,
				// not null. Other parameters go to the real context.
				if(name.equals("getInitParameter") && CONFIG_FILES.equals(args[0])) { //$NON-NLS-1$
					return files.toString();
				}
				// An unknown library or resource gives null, as a missing resource of the real
				// context would.
				if(name.equals("getResource") && args[0] instanceof String && ((String)args[0]).startsWith(LIBRARY_PREFIX)) { //$NON-NLS-1$
					return getLibraryResource(((String)args[0]).substring(LIBRARY_PREFIX.length()));
				}
				if(name.equals("getResourceAsStream") && args[0] instanceof String && ((String)args[0]).startsWith(LIBRARY_PREFIX)) { //$NON-NLS-1$
					URL u = getLibraryResource(((String)args[0]).substring(LIBRARY_PREFIX.length()));
					return u!=null ? u.openStream() : null;
				}
				try {
					return method.invoke(context, args);
				} catch(InvocationTargetException ex) {
					// Rethrows the cause, so callers see the context's own exception instead of
					// InvocationTargetException.
					throw ex.getCause();
				}
			}
		});
	}

	private static URL getLibraryResource(String path) {
		// "lib1/META-INF/a.xml" splits at the first slash into library id and class path resource,
		// so an id cannot contain '/'. No slash gives null.
		int slash = path.indexOf('/');
		if(slash<0) {
			return null;
		}
		LibraryWrapper lib = LibraryServiceLoader.getLibrary(path.substring(0, slash));
		return lib!=null ? lib.getClassLoader().getResource(path.substring(slash+1)) : null;
	}
}
