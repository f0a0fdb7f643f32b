// Stand-in for the server-side script engine (com.ibm.jscript): base of every script value.
package com.ibm.jscript.types;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import com.ibm.jscript.IValue;
import com.ibm.jscript.InterpretException;

public abstract class FBSValue implements IValue, Serializable {
	private static final long serialVersionUID = 1L;

	public boolean isUndefined() {
		return false;
	}

	public boolean isNull() {
		return false;
	}

	public boolean isString() {
		return false;
	}

	public boolean isNumber() {
		return false;
	}

	public boolean isBoolean() {
		return false;
	}

	public boolean isObject() {
		return false;
	}

	public boolean isArray() {
		return false;
	}

	public boolean isJavaObject() {
		return false;
	}

	public boolean isDate() {
		return false;
	}

	/** The date this value holds, or null. */
	public java.util.Date dateValue() {
		return null;
	}

	/** The script Date this value holds, or null. */
	public com.ibm.jscript.std.DateObject dateValueJS(com.ibm.jscript.JSContext cx) {
		java.util.Date d = dateValue();
		return d != null ? new com.ibm.jscript.std.DateObject(cx, d.getTime()) : null;
	}

	public abstract String stringValue();

	public abstract double numberValue();

	public abstract boolean booleanValue();

	public abstract Object toJavaObject();

	public double doubleValue() {
		return numberValue();
	}

	/**
	 * Script number to 32-bit integer: NaN and infinities give 0, larger values wrap.
	 */
	public int intValue() {
		return (int) longValue();
	}

	public long longValue() {
		double d = numberValue();
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return 0;
		}
		return (long) d;
	}

	public short shortValue() {
		return (short) intValue();
	}

	/**
	 * Converts to the class asked for (null: the natural Java form).
	 */
	public Object toJavaObject(Class<?> c) throws InterpretException {
		Object o = toJavaObject();
		if (c == null || o == null || c.isInstance(o)) {
			return o;
		}
		if (c == String.class) {
			return stringValue();
		}
		if (c == Boolean.class || c == Boolean.TYPE) {
			return booleanValue();
		}
		if (c == Integer.class || c == Integer.TYPE) {
			return intValue();
		}
		if (c == Long.class || c == Long.TYPE) {
			return longValue();
		}
		if (c == Double.class || c == Double.TYPE || c == Number.class) {
			return doubleValue();
		}
		if (c == Short.class || c == Short.TYPE) {
			return shortValue();
		}
		if (c == Float.class || c == Float.TYPE) {
			return (float) doubleValue();
		}
		throw new InterpretException(null, "Cannot convert {0} to {1}", new Object[] { stringValue(), c.getName() });
	}

	/**
	 * A single value counts as a list of one.
	 */
	public int getArrayLength() throws InterpretException {
		return 1;
	}

	public FBSValue getArrayValue(int index) throws InterpretException {
		if (index != 0) {
			throw new InterpretException(null, "Index {0} out of range", new Object[] { index });
		}
		return this;
	}

	public FBSValue getLastArrayValue() throws InterpretException {
		return getArrayValue(getArrayLength() - 1);
	}

	/** The value as a script string. */
	public FBSString toFBSString() {
		return FBSString.get(stringValue());
	}

	public String toString() {
		return stringValue();
	}

	public static FBSValue readValue(ObjectInput in) throws IOException, ClassNotFoundException {
		return (FBSValue) in.readObject();
	}

	public static void writeValue(ObjectOutput out, FBSValue v) throws IOException {
		out.writeObject(v);
	}
}
