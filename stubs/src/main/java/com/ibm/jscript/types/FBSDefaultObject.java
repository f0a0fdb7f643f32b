// Stand-in for the server-side script engine (com.ibm.jscript): a script object holding named properties, with an optional prototype.
package com.ibm.jscript.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;

public class FBSDefaultObject extends FBSObject {
	private static final long serialVersionUID = 1L;

	/** One named property and its attribute bits. */
	public static class JSProperty implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String name;
		private final int attributes;
		private FBSValue value;

		JSProperty(String name, int attributes, FBSValue value) {
			this.name = name;
			this.attributes = attributes;
			this.value = value;
		}

		public String getPropertyName() {
			return name;
		}
	}

	private final LinkedHashMap<String, JSProperty> properties = new LinkedHashMap<String, JSProperty>();
	private final FBSObject prototype;

	public FBSDefaultObject(JSContext jsContext) {
		this(jsContext, null, true);
	}

	/**
	 * The prototype answers the names this object does not hold; extensible is kept for the callers'
	 * form only.
	 */
	public FBSDefaultObject(JSContext jsContext, FBSObject prototype, boolean extensible) {
		super(jsContext);
		this.prototype = prototype;
	}

	public void createProperty(String name, int attributes, FBSValue value) {
		properties.put(name, new JSProperty(name, attributes, value));
	}

	public void createMethod(String name, int attributes, BuiltinFunction function) {
		createProperty(name, attributes, function);
	}

	public FBSValue get(String name) throws InterpretException {
		JSProperty p = properties.get(name);
		if (p != null) {
			return p.value;
		}
		if (prototype != null) {
			return prototype.get(name);
		}
		return FBSUndefined.undefinedValue;
	}

	public void put(String name, FBSValue value) throws InterpretException {
		JSProperty p = properties.get(name);
		if (p != null) {
			p.value = value;
		} else {
			createProperty(name, 0, value);
		}
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name) || (prototype != null && prototype.hasProperty(name));
	}

	/** The names this object holds itself, in creation order. */
	public Iterator<String> getPropertyNames() {
		return new ArrayList<String>(properties.keySet()).iterator();
	}

	/**
	 * Drops the properties holding Java objects, which cannot be kept with the view state.
	 */
	public void propCleanNonJSProperties() {
		List<String> drop = new ArrayList<String>();
		for (JSProperty p : properties.values()) {
			if (p.value instanceof FBSObject && ((FBSObject) p.value).isJavaNative()) {
				drop.add(p.name);
			}
		}
		for (String n : drop) {
			properties.remove(n);
		}
	}
}
