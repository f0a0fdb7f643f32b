// Stand-in for the server-side script engine (com.ibm.jscript): the wrappers, global names and global prototypes known to scripts.
package com.ibm.jscript.types;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;

public class Registry {

	/** The object holding the global constructor names. */
	public static class RegistryObject extends FBSDefaultObject {
		private static final long serialVersionUID = 1L;

		RegistryObject(JSContext cx) {
			super(cx);
		}
	}

	private final JSContext context;
	private final Map<String, Integer> packages = new LinkedHashMap<String, Integer>();
	private final Map<Class<?>, IWrapperFactory> wrappers = new LinkedHashMap<Class<?>, IWrapperFactory>();
	private final Map<String, FBSObject> globalPrototypes = new LinkedHashMap<String, FBSObject>();
	private RegistryObject registryObject;

	public Registry(JSContext context) {
		this.context = context;
	}

	public synchronized void registerPackage(String name, int id) {
		packages.put(name, id);
	}

	public synchronized void registerWrapper(Class<?> c, IWrapperFactory factory) {
		wrappers.put(c, factory);
	}

	public synchronized void registerGlobalPrototype(String name, FBSObject prototype) {
		globalPrototypes.put(name, prototype);
	}

	public synchronized FBSDefaultObject getRegistryObject() {
		if (registryObject == null) {
			registryObject = new RegistryObject(context);
		}
		return registryObject;
	}

	/**
	 * The factory registered for the class, or for its nearest superclass or interface.
	 */
	public synchronized IWrapperFactory findWrapper(Class<?> c) {
		if (wrappers.isEmpty()) {
			return null;
		}
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			IWrapperFactory f = wrappers.get(k);
			if (f != null) {
				return f;
			}
		}
		for (Map.Entry<Class<?>, IWrapperFactory> e : wrappers.entrySet()) {
			if (e.getKey().isAssignableFrom(c)) {
				return e.getValue();
			}
		}
		return null;
	}

	/**
	 * A global name: a registered constructor, else a function of a global prototype; null if none.
	 */
	public FBSValue findGlobal(String name) throws InterpretException {
		FBSDefaultObject reg;
		FBSObject[] protos;
		synchronized (this) {
			reg = registryObject;
			protos = globalPrototypes.values().toArray(new FBSObject[globalPrototypes.size()]);
		}
		if (reg != null && reg.hasProperty(name)) {
			return reg.get(name);
		}
		for (FBSObject p : protos) {
			if (p.hasProperty(name)) {
				return p.get(name);
			}
		}
		return null;
	}
}
