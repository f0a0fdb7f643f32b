// Stand-in for the outside utility library (com.ibm.commons): JSON text generator.
package com.ibm.commons.util.io.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class JsonGenerator {

	public static String toJson(JsonFactory factory, Object value) throws JsonException {
		return toJson(factory, value, false);
	}
	public static String toJson(JsonFactory factory, Object value, boolean compact) throws JsonException {
		StringGenerator g = new StringGenerator(factory, compact);
		try {
			g.toJson(value);
		} catch(IOException e) {
			throw new JsonException(e, "Error while generating JSON text");
		}
		return g.toString();
	}
	public static void toJson(JsonFactory factory, Writer w, Object value, boolean compact) throws IOException, JsonException {
		new WriterGenerator(factory, w, compact).toJson(value);
	}

	/**
	 * Walks a value through the factory and emits its text to out(); objects and arrays are
	 * indented by a tab per level unless compact.
	 */
	public static abstract class Generator {
		protected final JsonFactory factory;
		protected final boolean compact;
		private int level;

		protected Generator(JsonFactory factory, boolean compact) {
			this.factory = factory;
			this.compact = compact;
		}

		public abstract void out(char c) throws IOException;
		public void out(String s) throws IOException {
			for(int i=0; i<s.length(); i++) {
				out(s.charAt(i));
			}
		}

		public void toJson(Object value) throws IOException, JsonException {
			if(factory.isNull(value)) {
				out("null");
			} else if(factory.isString(value)) {
				outStringLiteral(factory.getString(value));
			} else if(factory.isNumber(value)) {
				outNumber(factory.getNumber(value));
			} else if(factory.isBoolean(value)) {
				out(factory.getBoolean(value) ? "true" : "false");
			} else if(factory.isObject(value)) {
				startObject(value);
				boolean first = true;
				for(Iterator<String> it=factory.iterateObjectProperties(value); it.hasNext(); ) {
					String name = it.next();
					if(!first) {
						out(',');
					}
					first = false;
					newLine();
					outStringLiteral(name);
					out(compact ? ":" : ": ");
					toJson(factory.getProperty(value, name));
				}
				endObject(value);
			} else if(factory.isArray(value)) {
				out('[');
				boolean first = true;
				for(Iterator<Object> it=factory.iterateArrayValues(value); it.hasNext(); ) {
					if(!first) {
						out(compact ? "," : ", ");
					}
					first = false;
					toJson(it.next());
				}
				out(']');
			} else {
				outStringLiteral(value.toString());
			}
		}

		protected void startObject(Object object) throws IOException, JsonException {
			out('{');
			level++;
		}
		protected void endObject(Object object) throws IOException, JsonException {
			level--;
			newLine();
			out('}');
		}
		protected void newLine() throws IOException {
			if(!compact) {
				out('\n');
				for(int i=0; i<level; i++) {
					out('\t');
				}
			}
		}
		protected void outNumber(double d) throws IOException {
			if(d==Math.rint(d) && !Double.isInfinite(d) && Math.abs(d)<1e15) {
				out(Long.toString((long)d));
			} else {
				out(Double.toString(d));
			}
		}
		protected void outStringLiteral(String s) throws IOException {
			out('"');
			for(int i=0; i<s.length(); i++) {
				char c = s.charAt(i);
				switch(c) {
					case '"':	out("\\\""); break;
					case '\\':	out("\\\\"); break;
					case '\b':	out("\\b"); break;
					case '\f':	out("\\f"); break;
					case '\n':	out("\\n"); break;
					case '\r':	out("\\r"); break;
					case '\t':	out("\\t"); break;
					default:
						if(c<' ') {
							out(String.format("\\u%04x", Integer.valueOf(c)));
						} else {
							out(c);
						}
				}
			}
			out('"');
		}
	}

	public static class StringGenerator extends Generator {
		protected StringBuilder b = new StringBuilder();

		public StringGenerator(JsonFactory factory, boolean compact) {
			super(factory, compact);
		}
		public void out(char c) throws IOException {
			b.append(c);
		}
		@Override
		public String toString() {
			return b.toString();
		}
	}

	public static class WriterGenerator extends Generator {
		protected final Writer w;

		public WriterGenerator(JsonFactory factory, Writer w, boolean compact) {
			super(factory, compact);
			this.w = w;
		}
		public void out(char c) throws IOException {
			w.write(c);
		}
	}
}
