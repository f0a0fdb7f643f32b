// Stand-in for the outside utility library (com.ibm.commons): JSON object as an ordered Java map.
package com.ibm.commons.util.io.json;

import java.util.LinkedHashMap;

public class JsonJavaObject extends LinkedHashMap<String,Object> implements JsonObject {
	private static final long serialVersionUID = 1L;

	public Object getJsonProperty(String property) {
		return get(property);
	}
	public void putJsonProperty(String property, Object value) {
		put(property, value);
	}
	public void putObject(String property, Object value) {
		put(property, value);
	}
	/**
	 * The object as compact JSON text.
	 */
	@Override
	public String toString() {
		try {
			return JsonGenerator.toJson(JsonJavaFactory.instance, this, true);
		} catch(JsonException e) {
			return super.toString();
		}
	}
}
