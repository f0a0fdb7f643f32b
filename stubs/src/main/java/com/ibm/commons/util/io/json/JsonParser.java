// Stand-in for the outside utility library (com.ibm.commons): JSON text parser, over Gson's reader.
package com.ibm.commons.util.io.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/**
 * Reads JSON text with Gson's streaming reader; values are built through the given factory.
 */
public class JsonParser {

	public static Object fromJson(JsonFactory factory, String text) throws JsonException {
		return fromJson(factory, new StringReader(text));
	}
	public static Object fromJson(JsonFactory factory, Reader reader) throws JsonException {
		JsonReader r = new JsonReader(reader);
		try {
			Object v = read(factory, r, null, null);
			if(r.peek()!=JsonToken.END_DOCUMENT) {
				throw new JsonException("Unexpected text after the JSON value at "+r.getPath());
			}
			return v;
		} catch(IOException e) {
			throw new JsonException(e, "Error while reading the JSON text");
		}
	}

	private static Object read(JsonFactory factory, JsonReader r, Object parent, String property) throws IOException, JsonException {
		switch(r.peek()) {
			case BEGIN_OBJECT: {
				Object o = factory.createObject(parent, property);
				r.beginObject();
				while(r.hasNext()) {
					String name = r.nextName();
					factory.setProperty(o, name, read(factory, r, o, name));
				}
				r.endObject();
				return o;
			}
			case BEGIN_ARRAY: {
				List<Object> values = new ArrayList<Object>();
				r.beginArray();
				while(r.hasNext()) {
					values.add(read(factory, r, null, null));
				}
				r.endArray();
				return factory.createArray(parent, property, values);
			}
			case STRING:	return factory.createString(r.nextString());
			case NUMBER:	return factory.createNumber(r.nextDouble());
			case BOOLEAN:	return factory.createBoolean(r.nextBoolean());
			case NULL:		r.nextNull(); return factory.createNull();
			default:		throw new JsonException("Unexpected end of the JSON text at "+r.getPath());
		}
	}
}
