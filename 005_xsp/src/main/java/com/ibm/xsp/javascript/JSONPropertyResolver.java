/*
 * Resolves expression-language access on JSON data. A named property becomes a member of a
 * JsonObject, looked up by the property's string form. An index goes to a java.util.List. Reads by
 * index return null when the index is out of range, while writes by index go straight to List.set.
 * Every type query answers Object.
 */
package com.ibm.xsp.javascript;

import com.ibm.commons.util.io.json.JsonObject;

import java.util.List;

import javax.faces.el.EvaluationException;
import javax.faces.el.PropertyNotFoundException;
import javax.faces.el.PropertyResolver;

/**
 * Property resolver for JSON objects: a property is a JSON member; indexed access applies to
 * JSON arrays held as lists.
 */
public class JSONPropertyResolver extends PropertyResolver {

	/**
	 * Stateless shared instance returned by JSONPropertyResolverFactory.
	 */
	public static final JSONPropertyResolver instance = new JSONPropertyResolver();

	protected JSONPropertyResolver() {
	}

	public Object getValue(Object base, Object property) throws EvaluationException, PropertyNotFoundException {
		// The base must be a JsonObject, or the cast throws. String.valueOf turns a key of 3 into
		// "3" and a null key into "null".
		return ((JsonObject) base).getJsonProperty(String.valueOf(property));
	}

	public Object getValue(Object base, int index) throws EvaluationException, PropertyNotFoundException {
		if (base instanceof List) {
			List<?> l = (List<?>) base;
			// An index of -1, or one equal to size, gives null instead of an exception.
			return index >= 0 && index < l.size() ? l.get(index) : null;
		}
		throw new PropertyNotFoundException("No index " + index);
	}

	public void setValue(Object base, Object property, Object value) throws EvaluationException, PropertyNotFoundException {
		((JsonObject) base).putJsonProperty(String.valueOf(property), value);
	}

	@SuppressWarnings("unchecked")
	public void setValue(Object base, int index, Object value) throws EvaluationException, PropertyNotFoundException {
		if (!(base instanceof List)) {
			throw new PropertyNotFoundException("No index " + index);
		}
		((List<Object>) base).set(index, value);
	}

	public boolean isReadOnly(Object base, Object property) throws EvaluationException, PropertyNotFoundException {
		// Named members are writable on every base.
		return false;
	}

	public boolean isReadOnly(Object base, int index) throws EvaluationException, PropertyNotFoundException {
		// An index is writable exactly when setValue would accept the base.
		return !(base instanceof List);
	}

	/** JSON members are untyped. */
	public Class getType(Object base, Object property) throws EvaluationException, PropertyNotFoundException {
		return Object.class;
	}

	public Class getType(Object base, int index) throws EvaluationException, PropertyNotFoundException {
		return Object.class;
	}
}
