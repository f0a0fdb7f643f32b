// Stand-in for the outside utility library (com.ibm.commons): JSON values as plain Java objects.
package com.ibm.commons.util.io.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Objects are JsonJavaObject (any Map is read), arrays are ArrayList (any Collection or array is
 * read), numbers are Double, booleans Boolean, null is null.
 */
public class JsonJavaFactory implements JsonFactory {

	public static final JsonJavaFactory instance = new JsonJavaFactory();

	public Object createNull() {
		return null;
	}
	public Object createString(String value) {
		return value;
	}
	public Object createNumber(double value) {
		return new Double(value);
	}
	public Object createBoolean(boolean value) {
		return Boolean.valueOf(value);
	}
	public Object createObject(Object parent, String propertyName) {
		return new JsonJavaObject();
	}
	public Object createArray(Object parent, String propertyName, List<Object> values) {
		return new ArrayList<Object>(values);
	}
	@SuppressWarnings("unchecked")
	public void setProperty(Object parent, String propertyName, Object value) {
		((Map<String,Object>)parent).put(propertyName, value);
	}

	public boolean isNull(Object value) {
		return value==null;
	}
	public boolean isString(Object value) {
		return value instanceof CharSequence || value instanceof Character;
	}
	public boolean isNumber(Object value) {
		return value instanceof Number;
	}
	public boolean isBoolean(Object value) {
		return value instanceof Boolean;
	}
	public boolean isObject(Object value) {
		return value instanceof Map;
	}
	public boolean isArray(Object value) {
		return value instanceof Collection || value instanceof Object[];
	}
	public String getString(Object value) {
		return value.toString();
	}
	public double getNumber(Object value) {
		return ((Number)value).doubleValue();
	}
	public boolean getBoolean(Object value) {
		return ((Boolean)value).booleanValue();
	}
	public Iterator<String> iterateObjectProperties(Object object) {
		List<String> l = new ArrayList<String>();
		for(Object k: ((Map<?,?>)object).keySet()) {
			l.add(String.valueOf(k));
		}
		return l.iterator();
	}
	public Object getProperty(Object object, String propertyName) {
		return ((Map<?,?>)object).get(propertyName);
	}
	@SuppressWarnings("unchecked")
	public Iterator<Object> iterateArrayValues(Object array) {
		if(array instanceof Object[]) {
			return Arrays.asList((Object[])array).iterator();
		}
		return ((Collection<Object>)array).iterator();
	}
}
