// Stand-in for the outside utility library (com.ibm.commons): JSON text parser.
package com.ibm.commons.util.io.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Recursive descent parser for JSON text; values are built through the given factory. Object
 * keys may also be unquoted identifiers or single-quoted, as script literals allow.
 */
public class JsonParser {

	private final JsonFactory factory;
	private final Reader reader;
	private int current = -2;
	private int pos;

	private JsonParser(JsonFactory factory, Reader reader) {
		this.factory = factory;
		this.reader = reader;
	}

	public static Object fromJson(JsonFactory factory, String text) throws JsonException {
		return fromJson(factory, new StringReader(text));
	}
	public static Object fromJson(JsonFactory factory, Reader reader) throws JsonException {
		JsonParser p = new JsonParser(factory, reader);
		Object v = p.parseValue(null, null);
		if(p.skipBlanks()>=0) {
			throw p.error("Unexpected text after the JSON value");
		}
		return v;
	}

	private int peek() throws JsonException {
		if(current==-2) {
			try {
				current = reader.read();
			} catch(IOException e) {
				throw new JsonException(e, "Error while reading the JSON text");
			}
		}
		return current;
	}
	private int next() throws JsonException {
		int c = peek();
		current = -2;
		pos++;
		return c;
	}
	private int skipBlanks() throws JsonException {
		while(peek()>=0 && Character.isWhitespace(peek())) {
			next();
		}
		return peek();
	}
	private JsonException error(String msg) {
		return new JsonException(msg+" at character "+pos);
	}
	private void expect(char c) throws JsonException {
		if(skipBlanks()!=c) {
			throw error("'"+c+"' expected");
		}
		next();
	}

	private Object parseValue(Object parent, String property) throws JsonException {
		int c = skipBlanks();
		switch(c) {
			case '{':	return parseObject(parent, property);
			case '[':	return parseArray(parent, property);
			case '"':
			case '\'':	return factory.createString(parseString());
			case -1:	throw error("Unexpected end of the JSON text");
		}
		if(c=='-' || c=='+' || c=='.' || (c>='0' && c<='9')) {
			return factory.createNumber(parseNumber());
		}
		String word = parseIdentifier();
		if(word.equals("true")) return factory.createBoolean(true);
		if(word.equals("false")) return factory.createBoolean(false);
		if(word.equals("null")) return factory.createNull();
		throw error("Invalid JSON value '"+word+"'");
	}

	private Object parseObject(Object parent, String property) throws JsonException {
		next();
		Object o = factory.createObject(parent, property);
		if(skipBlanks()=='}') {
			next();
			return o;
		}
		while(true) {
			int c = skipBlanks();
			String name = (c=='"' || c=='\'') ? parseString() : parseIdentifier();
			if(name.length()==0) {
				throw error("Property name expected");
			}
			expect(':');
			factory.setProperty(o, name, parseValue(o, name));
			c = skipBlanks();
			next();
			if(c=='}') {
				return o;
			}
			if(c!=',') {
				throw error("',' or '}' expected");
			}
		}
	}

	private Object parseArray(Object parent, String property) throws JsonException {
		next();
		List<Object> values = new ArrayList<Object>();
		if(skipBlanks()==']') {
			next();
			return factory.createArray(parent, property, values);
		}
		while(true) {
			values.add(parseValue(null, null));
			int c = skipBlanks();
			next();
			if(c==']') {
				return factory.createArray(parent, property, values);
			}
			if(c!=',') {
				throw error("',' or ']' expected");
			}
		}
	}

	private String parseString() throws JsonException {
		int quote = next();
		StringBuilder b = new StringBuilder();
		while(true) {
			int c = next();
			if(c<0) {
				throw error("Unterminated string");
			}
			if(c==quote) {
				return b.toString();
			}
			if(c=='\\') {
				c = next();
				switch(c) {
					case 'b':	b.append('\b'); break;
					case 'f':	b.append('\f'); break;
					case 'n':	b.append('\n'); break;
					case 'r':	b.append('\r'); break;
					case 't':	b.append('\t'); break;
					case 'u': {
						int v = 0;
						for(int i=0; i<4; i++) {
							int d = Character.digit(next(), 16);
							if(d<0) {
								throw error("Invalid unicode escape");
							}
							v = v*16+d;
						}
						b.append((char)v);
					} break;
					case -1:	throw error("Unterminated string");
					default:	b.append((char)c);
				}
			} else {
				b.append((char)c);
			}
		}
	}

	private double parseNumber() throws JsonException {
		StringBuilder b = new StringBuilder();
		for(int c=peek(); c>=0 && "+-.eE0123456789".indexOf(c)>=0; c=peek()) {
			b.append((char)next());
		}
		try {
			return Double.parseDouble(b.toString());
		} catch(NumberFormatException e) {
			throw error("Invalid number '"+b+"'");
		}
	}

	private String parseIdentifier() throws JsonException {
		StringBuilder b = new StringBuilder();
		for(int c=peek(); c>=0 && (Character.isJavaIdentifierPart(c)); c=peek()) {
			b.append((char)next());
		}
		return b.toString();
	}
}
