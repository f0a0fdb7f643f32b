// Stand-in for the outside utility library (com.ibm.commons): builds and reads JSON values of one object model.
package com.ibm.commons.util.io.json;

import java.util.Iterator;
import java.util.List;

/**
 * The parser creates values through a factory and the generator reads them through it, so one
 * parser and one generator serve several object models (plain Java, script objects).
 */
public interface JsonFactory {
	// Creation, used by JsonParser
	Object createNull() throws JsonException;
	Object createString(String value) throws JsonException;
	Object createNumber(double value) throws JsonException;
	Object createBoolean(boolean value) throws JsonException;
	Object createObject(Object parent, String propertyName) throws JsonException;
	Object createArray(Object parent, String propertyName, List<Object> values) throws JsonException;
	void setProperty(Object parent, String propertyName, Object value) throws JsonException;

	// Reading, used by JsonGenerator
	boolean isNull(Object value) throws JsonException;
	boolean isString(Object value) throws JsonException;
	boolean isNumber(Object value) throws JsonException;
	boolean isBoolean(Object value) throws JsonException;
	boolean isObject(Object value) throws JsonException;
	boolean isArray(Object value) throws JsonException;
	String getString(Object value) throws JsonException;
	double getNumber(Object value) throws JsonException;
	boolean getBoolean(Object value) throws JsonException;
	Iterator<String> iterateObjectProperties(Object object) throws JsonException;
	Object getProperty(Object object, String propertyName) throws JsonException;
	Iterator<Object> iterateArrayValues(Object array) throws JsonException;
}
