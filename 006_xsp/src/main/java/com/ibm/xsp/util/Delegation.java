package com.ibm.xsp.util;

import com.ibm.commons.Platform;

/**
 * Creates the JSF implementation objects the runtime classes wrap. The class of an object is
 * read from the platform property "xsp.delegation.&lt;name&gt;", else the JSF reference
 * implementation is used.
 */
public class Delegation {

	private static final String[][] DEFAULTS = {
		{ "faces-context-factory", "com.sun.faces.context.FacesContextFactoryImpl" }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "application-factory", "com.sun.faces.application.ApplicationFactoryImpl" }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "lifecycle-factory", "com.sun.faces.lifecycle.LifecycleFactoryImpl" }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "render-kit-factory", "com.sun.faces.renderkit.RenderKitFactoryImpl" }, //$NON-NLS-1$ //$NON-NLS-2$
	};

	public static Object getImplementation(String name) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		String className = Platform.getInstance().getProperty("xsp.delegation."+name); //$NON-NLS-1$
		// An empty property counts as unset.
		if(className==null || className.length()==0) {
			// No break, so a later entry with the same name would win.
			for(String[] d: DEFAULTS) {
				if(d[0].equals(name)) {
					className = d[1];
				}
			}
		}
		// A name with neither a property nor a default ends here, named in the exception.
		if(className==null) {
			throw new ClassNotFoundException(name);
		}
		// The context class loader is tried first so that classes of the running application are
		// found. The loader of this class is the fallback.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if(cl==null) {
			cl = Delegation.class.getClassLoader();
		}
		// The class needs an accessible no-argument constructor; failures come out as the declared
		// exceptions.
		return Class.forName(className, true, cl).newInstance();
	}
}
