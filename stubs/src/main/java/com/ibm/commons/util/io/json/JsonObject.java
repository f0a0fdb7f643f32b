// Stand-in for the outside utility library (com.ibm.commons): a JSON object's properties.
package com.ibm.commons.util.io.json;

public interface JsonObject {
	Object getJsonProperty(String property);
	void putJsonProperty(String property, Object value);
}
