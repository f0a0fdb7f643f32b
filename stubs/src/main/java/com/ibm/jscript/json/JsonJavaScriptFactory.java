// Stand-in for the server-side script engine (com.ibm.jscript): JSON values as script objects.
package com.ibm.jscript.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ibm.commons.util.io.json.JsonException;
import com.ibm.commons.util.io.json.JsonFactory;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.std.ArrayObject;
import com.ibm.jscript.std.ObjectObject;
import com.ibm.jscript.types.FBSBoolean;
import com.ibm.jscript.types.FBSDefaultObject;
import com.ibm.jscript.types.FBSNull;
import com.ibm.jscript.types.FBSNumber;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSString;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;

/**
 * Objects are ObjectObject, arrays ArrayObject, other values their script form; plain Java values
 * are read after wrapping.
 */
public class JsonJavaScriptFactory implements JsonFactory {
	private final JSContext context;

	public JsonJavaScriptFactory(JSContext context) {
		this.context = context;
	}

	private FBSValue v(Object o) {
		return FBSUtility.wrap(context, o);
	}

	public Object createNull() {
		return FBSNull.nullValue;
	}

	public Object createString(String value) {
		return FBSString.get(value);
	}

	public Object createNumber(double value) {
		return FBSNumber.get(value);
	}

	public Object createBoolean(boolean value) {
		return FBSBoolean.get(value);
	}

	public Object createObject(Object parent, String propertyName) {
		return new ObjectObject(context);
	}

	public Object createArray(Object parent, String propertyName, List<Object> values) {
		ArrayObject a = new ArrayObject(context, values.size());
		for (Object o : values) {
			a.addArrayValue(v(o));
		}
		return a;
	}

	public void setProperty(Object parent, String propertyName, Object value) throws JsonException {
		try {
			((FBSObject) parent).put(propertyName, v(value));
		} catch (InterpretException ex) {
			throw new JsonException(ex, ex.getMessage());
		}
	}

	public boolean isNull(Object value) {
		FBSValue x = v(value);
		return x.isNull() || x.isUndefined();
	}

	public boolean isString(Object value) {
		return v(value).isString();
	}

	public boolean isNumber(Object value) {
		return v(value).isNumber();
	}

	public boolean isBoolean(Object value) {
		return v(value).isBoolean();
	}

	public boolean isObject(Object value) {
		return v(value) instanceof FBSDefaultObject;
	}

	public boolean isArray(Object value) {
		return v(value) instanceof ArrayObject;
	}

	public String getString(Object value) {
		return v(value).stringValue();
	}

	public double getNumber(Object value) {
		return v(value).numberValue();
	}

	public boolean getBoolean(Object value) {
		return v(value).booleanValue();
	}

	public Iterator<String> iterateObjectProperties(Object object) {
		return ((FBSDefaultObject) v(object)).getPropertyNames();
	}

	public Object getProperty(Object object, String propertyName) throws JsonException {
		try {
			return ((FBSObject) v(object)).get(propertyName);
		} catch (InterpretException ex) {
			throw new JsonException(ex, ex.getMessage());
		}
	}

	public Iterator<Object> iterateArrayValues(Object array) throws JsonException {
		ArrayObject a = (ArrayObject) v(array);
		List<Object> l = new ArrayList<Object>(a.getArrayLength());
		try {
			for (int i = 0; i < a.getArrayLength(); i++) {
				l.add(a.getArrayValue(i));
			}
		} catch (InterpretException ex) {
			throw new JsonException(ex, ex.getMessage());
		}
		return l.iterator();
	}
}
