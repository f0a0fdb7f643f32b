// Stand-in for the server-side script engine (com.ibm.jscript): a script array.
package com.ibm.jscript.std;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.engine.Utility;
import com.ibm.jscript.types.FBSNumber;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSUndefined;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;

public class ArrayObject extends FBSObject {
	private static final long serialVersionUID = 1L;

	private final ArrayList<FBSValue> values;

	public ArrayObject(JSContext jsContext) {
		super(jsContext);
		values = new ArrayList<FBSValue>();
	}

	/** Room for length values; the array itself starts empty. */
	public ArrayObject(JSContext jsContext, int length) {
		super(jsContext);
		values = new ArrayList<FBSValue>(length);
	}

	/** One script value per element of the Java collection (null gives an empty array). */
	public ArrayObject(JSContext jsContext, Collection<?> c) {
		this(jsContext, c != null ? c.size() : 0);
		if (c != null) {
			for (Object o : c) {
				values.add(FBSUtility.wrap(jsContext, o));
			}
		}
	}

	public String getTypeAsString() {
		return "Array";
	}

	public boolean isArray() {
		return true;
	}

	/**
	 * Asked for a Java value that a Vector is (Object, List, Vector...), the array gives a Vector
	 * of its elements' Java values; its natural Java form stays the script array.
	 */
	public Object toJavaObject(Class<?> c) throws InterpretException {
		if (c == null || !c.isAssignableFrom(Vector.class)) {
			return super.toJavaObject(c);
		}
		Vector<Object> v = new Vector<Object>(values.size());
		for (FBSValue e : values) {
			v.add(e.toJavaObject(Object.class));
		}
		return v;
	}

	public void addArrayValue(FBSValue v) {
		values.add(v);
	}

	/** Sets the value at index, growing the array as needed. */
	public void setArrayValue(int index, FBSValue v) {
		put(index, v);
	}

	/** Whether an element equals v by the script == rule. */
	public boolean contains(FBSValue v) {
		for (FBSValue e : values) {
			if (Utility.isEqual(e, v)) {
				return true;
			}
		}
		return false;
	}

	public int getArrayLength() {
		return values.size();
	}

	public FBSValue getArrayValue(int index) throws InterpretException {
		if (index < 0 || index >= values.size()) {
			throw new InterpretException(null, "Index {0} out of range", new Object[] { index });
		}
		return values.get(index);
	}

	/** Elements joined with commas, as in a script. */
	public String stringValue() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				b.append(',');
			}
			FBSValue v = values.get(i);
			if (!v.isNull() && !v.isUndefined()) {
				b.append(v.stringValue());
			}
		}
		return b.toString();
	}

	public FBSValue get(int index) {
		return index >= 0 && index < values.size() ? values.get(index) : FBSUndefined.undefinedValue;
	}

	/** Writing past the end fills the gap with undefined; a negative index is ignored. */
	public void put(int index, FBSValue value) {
		if (index < 0) {
			return;
		}
		while (values.size() <= index) {
			values.add(FBSUndefined.undefinedValue);
		}
		values.set(index, value);
	}

	public FBSValue get(String name) throws InterpretException {
		if ("length".equals(name)) {
			return FBSNumber.get(values.size());
		}
		int i = toIndex(name);
		return i >= 0 ? get(i) : FBSUndefined.undefinedValue;
	}

	public void put(String name, FBSValue value) throws InterpretException {
		int i = toIndex(name);
		if (i < 0) {
			// Only numeric names are held in this stub: other names go to the FBSObject put, which
			// throws, and get answers undefined for them. A JavaScript array accepts any named
			// property.
			super.put(name, value);
		} else {
			put(i, value);
		}
	}

	public boolean hasProperty(String name) {
		int i = toIndex(name);
		return "length".equals(name) || (i >= 0 && i < values.size());
	}

	/**
	 * Integer.parseInt also accepts "01" and "+1", so here they reach element 1. In JavaScript
	 * only the plain form "1" is an array index.
	 */
	private static int toIndex(String name) {
		try {
			return Integer.parseInt(name);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}
}
