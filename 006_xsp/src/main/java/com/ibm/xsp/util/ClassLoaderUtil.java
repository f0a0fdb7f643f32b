package com.ibm.xsp.util;

import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.context.FacesContextEx;

import javax.faces.context.FacesContext;

/**
 * Class loader utility class.
 * <p>
 * This class is used to provide a better mechanism for looking for the
 * context automatically according to the context.
 * </p>
 * @ibm-api
 */
public class ClassLoaderUtil {
	
	/**
	 * Default constructor is private.
	 */
	private ClassLoaderUtil() {
	}

    //
    // The <i>context class loader</i> can be retrieved from
    // differents places according to the conext.
    // The returned context loader is looked following this order :
    // - context if it implements the {@link FacesContextEx} interface
    // - the current thread
    // - the class loader of the specified class
    // - the class loader of this class
    // - the system class loader if nothing was found
    //
	
	/**
	 * Get the context ClassLoader.
	 * @param requestClazz a class for when no context is available (can be null)
	 */
	public static ClassLoader getContextClassLoader(FacesContext context, Class<?> requestClazz) {
		ClassLoader cl = null;
		// Each source is tried in turn and the first non-null loader is returned, so a
		// FacesContextEx loader overrides the thread's loader.
		if(context instanceof FacesContextEx) {
			cl = ((FacesContextEx)context).getContextClassLoader();
			if(cl!=null) {
				return cl;
			}
		}
		cl = Thread.currentThread().getContextClassLoader();
		if(cl!=null) {
			return cl;
		}
		if(requestClazz!=null) {
			cl = requestClazz.getClassLoader();
			if(cl!=null) {
				return cl;
			}
		}
		// A class loaded by the bootstrap loader reports a null loader, so checks continue down to
		// the system class loader, which ends the chain.
		cl = ClassLoaderUtil.class.getClassLoader();
		if(cl!=null) {
			return cl;
		}
		return ClassLoader.getSystemClassLoader();
	}

	/**
	 * Get the context ClassLoader.
	 * Same as #getContextClassLoader(FacesContext, Class) but without any context.
	 * @param requestClazz a class for when no context is available (can be null)
	 */
	public static ClassLoader getContextClassLoader(Class<?> requestClazz) {
		ClassLoader cl = null;
		// Same order as the context-aware variant, but with no FacesContextEx step.
		cl = Thread.currentThread().getContextClassLoader();
		if(cl!=null) {
			return cl;
		}
		if(requestClazz!=null) {
			cl = requestClazz.getClassLoader();
			if(cl!=null) {
				return cl;
			}
		}
		cl = ClassLoaderUtil.class.getClassLoader();
		if(cl!=null) {
			return cl;
		}
		return ClassLoader.getSystemClassLoader();
	}



	//
	// Shortcuts
	//

	/**
	 * Creates an instance using the XSP context class loader.
	 */
	public static Object createInstanceViaContextClassLoader(FacesContext context, String className, Class<?> requestClazz) {
		ClassLoader cl = getContextClassLoader(context,requestClazz);
		try {
			// Requires a public no-argument constructor; a missing class, an abstract class or an
			// inaccessible constructor is wrapped in FacesExceptionEx.
			return cl.loadClass(className).newInstance();
		} catch (ClassNotFoundException ex) {
			throw new FacesExceptionEx(ex);
		} catch (InstantiationException ex) {
			throw new FacesExceptionEx(ex);
		} catch (IllegalAccessException ex) {
			throw new FacesExceptionEx(ex);
		}
	}

	/**
	 * Packages an application may not load classes from: the native API of the database.
	 */
	private static final String[] PROHIBITED_PACKAGES = {
		"com.ibm.domino.napi.c.", //$NON-NLS-1$
		"com.ibm.designer.domino.napi.", //$NON-NLS-1$
	};

	/**
	 * True when an application class loader must refuse to load the named class.
	 */
	public static boolean checkProhibitedClassNames(String className) {
		for(String p: PROHIBITED_PACKAGES) {
			if(className.startsWith(p)) {
				return true;
			}
		}
		return false;
	}
}
