// Stand-in for the server-side script engine (com.ibm.jscript): script access to the members of a Java object.
package com.ibm.jscript.types;

import com.ibm.jscript.IValue;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;

/**
 * Properties are read and written through the context's property resolver; the engine reaches
 * Java methods by reflection.
 */
public abstract class JavaAccessObject extends FBSObject {
	private static final long serialVersionUID = 1L;

	private final Object javaObject;

	public JavaAccessObject(JSContext cx, Object javaObject) {
		super(cx);
		this.javaObject = javaObject;
	}

	public Object getJavaObject() {
		return javaObject;
	}

	public Class<?> getJavaClass() {
		return javaObject.getClass();
	}

	public Object toJavaObject() {
		return javaObject;
	}

	public boolean isJavaObject() {
		return true;
	}

	public boolean isDate() {
		return javaObject instanceof java.util.Date;
	}

	public java.util.Date dateValue() {
		return javaObject instanceof java.util.Date ? (java.util.Date) javaObject : null;
	}

	public boolean isJavaNative() {
		return true;
	}

	public boolean isJavaAssignableTo(Class c) {
		return c.isInstance(javaObject);
	}

	public String getTypeAsString() {
		return getJavaClass().getName();
	}

	public String stringValue() {
		return String.valueOf(javaObject);
	}

	public double numberValue() {
		return javaObject instanceof Number ? ((Number) javaObject).doubleValue() : Double.NaN;
	}

	/** A Java list or array gives its elements; any other object is a list of one. */
	public int getArrayLength() throws InterpretException {
		java.util.List<?> l = elements();
		return l != null ? l.size() : super.getArrayLength();
	}

	public FBSValue getArrayValue(int index) throws InterpretException {
		java.util.List<?> l = elements();
		if (l == null) {
			return super.getArrayValue(index);
		}
		if (index < 0 || index >= l.size()) {
			throw new InterpretException(null, "Index {0} out of range", new Object[] { index });
		}
		return FBSUtility.wrap(getJSContext(), l.get(index));
	}

	private java.util.List<?> elements() {
		if (javaObject instanceof java.util.List) {
			return (java.util.List<?>) javaObject;
		}
		if (!javaObject.getClass().isArray()) {
			return null;
		}
		Object[] a = new Object[java.lang.reflect.Array.getLength(javaObject)];
		for (int i = 0; i < a.length; i++) {
			a[i] = java.lang.reflect.Array.get(javaObject, i);
		}
		return java.util.Arrays.asList(a);
	}

	public FBSValue get(String name) throws InterpretException {
		JSContext.PropertyResolver r = getJSContext().getPropertyResolver();
		if (r != null) {
			IValue v = r.getProperty(javaObject, name);
			if (v instanceof FBSValue) {
				return (FBSValue) v;
			}
		} else if (javaObject instanceof java.util.Map) {
			return FBSUtility.wrap(getJSContext(), ((java.util.Map<?, ?>) javaObject).get(name));
		}
		return FBSUndefined.undefinedValue;
	}

	@SuppressWarnings("unchecked")
	public void put(String name, FBSValue value) throws InterpretException {
		JSContext.PropertyResolver r = getJSContext().getPropertyResolver();
		if (r != null) {
			if (r.putProperty(javaObject, name, value)) {
				return;
			}
		} else if (javaObject instanceof java.util.Map) {
			((java.util.Map<Object, Object>) javaObject).put(name, value.toJavaObject());
			return;
		}
		super.put(name, value);
	}

	public boolean hasProperty(String name) {
		try {
			return !get(name).isUndefined();
		} catch (InterpretException ex) {
			return false;
		}
	}
}
