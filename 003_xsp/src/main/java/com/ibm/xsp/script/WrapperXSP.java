package com.ibm.xsp.script;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSDefaultObject;
import com.ibm.jscript.types.GeneratedWrapperObject;
import com.ibm.jscript.types.Registry;

/**
 * Registers the script names of the page runtime classes (XSPContext, XSPUrl). Scripts call
 * the methods of these objects directly; the names serve instanceof tests.
 */
public class WrapperXSP {

	/**
	 * Each row pairs a script name with the Java class it stands for.
	 */
	private static final Object[][] TYPES = {
		{ "XSPContext", com.ibm.xsp.designer.context.XSPContext.class },
		{ "XSPUrl", com.ibm.xsp.designer.context.XSPUrl.class },
	};

	/** The global name of a wrapped class; it builds no instances. */
	private static final class TypeName extends GeneratedWrapperObject.EmptyConstructor {
		private static final long serialVersionUID = 1L;
		private final Class<?> wrappedClass;
		private final GeneratedWrapperObject.MethodMap methods;

		TypeName(JSContext cx, String name, Class<?> wrappedClass) {
			super(cx, name);
			this.wrappedClass = wrappedClass;
			// The method map of the wrapped class is built once, when the name is registered.
			this.methods = new GeneratedWrapperObject.MethodMap(cx, wrappedClass, null);
		}

		protected GeneratedWrapperObject.MethodMap getMethodMap() {
			return methods;
		}

		protected Class<?> getWrappedClass() {
			return wrappedClass;
		}
	}

	/**
	 * One flag for the class loader: only the first call of register does any work.
	 */
	private static boolean registered = false;

	/**
	 * Registers the package and the names once per class loader.
	 */
	public static synchronized void register(JSContext cx) {
		if (registered) {
			return;
		}
		registered = true;
		// Package id 7340100; every type name gets 7340101.
		registerTypes(cx, "XSP", 7340100, TYPES); //$NON-NLS-1$
	}

	/**
	 * Registers a script package and, under the next id, the global name of each of its types.
	 */
	static void registerTypes(JSContext cx, String packageName, int packageId, Object[][] types) {
		Registry registry = cx.getRegistry();
		// The package is registered before its names are created on the registry object.
		registry.registerPackage(packageName, packageId);
		FBSDefaultObject reg = registry.getRegistryObject();
		for (Object[] t : types) {
			// All types of a package share one id, packageId+1: 7340000 gives 7340001 for every
			// Domino name.
			reg.createProperty((String) t[0], packageId+1, new TypeName(cx, (String) t[0], (Class<?>) t[1]));
		}
	}
}
