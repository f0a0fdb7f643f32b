package com.ibm.xsp.util;

import java.io.IOException;

import javax.faces.context.ResponseWriter;

/**
 * Helpers writing JavaScript.
 */
public class JSUtil {

	/**
	 * The text as the content of a JavaScript string literal (quotes, backslashes, line breaks and
	 * "&lt;/" escaped).
	 */
	public static String toJavaScriptString(String s) {
		if(s==null) {
			return ""; //$NON-NLS-1$
		}
		// Eight extra chars leave room for a few escapes.
		StringBuilder b = new StringBuilder(s.length()+8);
		appendEscaped(b, s);
		return b.toString();
	}

	private static void appendEscaped(StringBuilder b, String s) {
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '\\': b.append("\\\\"); break; //$NON-NLS-1$
				case '"': b.append("\\\""); break; //$NON-NLS-1$
				// Both quote kinds are escaped, so the result fits in a literal quoted either way.
				case '\'': b.append("\\'"); break; //$NON-NLS-1$
				case '\n': b.append("\\n"); break; //$NON-NLS-1$
				case '\r': b.append("\\r"); break; //$NON-NLS-1$
				case '\t': b.append("\\t"); break; //$NON-NLS-1$
				case '/':
					// "</" becomes "<\/", so a "</script>" inside the literal does not end an HTML
					// script element.
					if(i>0 && s.charAt(i-1)=='<') {
						b.append("\\/"); //$NON-NLS-1$
					} else {
						b.append(c);
					}
					break;
				default:
					if(c<0x20 || c==0x2028 || c==0x2029) {
						String hex = Integer.toHexString(c);
						b.append("\\u"); //$NON-NLS-1$
						for(int j=hex.length(); j<4; j++) {
							b.append('0');
						}
						b.append(hex);
					} else {
						b.append(c);
					}
			}
		}
	}

	/**
	 * Appends a quoted string literal (null gives null).
	 */
	public static void addString(StringBuilder b, String s) {
		if(s==null) {
			b.append("null"); //$NON-NLS-1$
			return;
		}
		b.append('"');
		appendEscaped(b, s);
		b.append('"');
	}

	/**
	 * Appends a message string literal; an empty message gives an empty string.
	 */
	public static void addMessage(StringBuilder b, String message) {
		// A null message gives the literal "" rather than null.
		addString(b, message!=null ? message : ""); //$NON-NLS-1$
	}

	/**
	 * Appends the name of a script variable (null gives null).
	 */
	public static void addVariable(StringBuilder b, String name) {
		// The name is written as is, not escaped; an empty name gives null.
		b.append(name!=null && name.length()>0 ? name : "null"); //$NON-NLS-1$
	}

	public static void addInt(StringBuilder b, int value) {
		b.append(value);
	}

	public static void addNumber(StringBuilder b, Number n) {
		if(n==null) {
			b.append("null"); //$NON-NLS-1$
			return;
		}
		double d = n.doubleValue();
		// Whole numbers below 1e15 are written without ".0", so 3.0 gives "3". Other values use
		// Java's double text, e.g. "1.0E15", "NaN" or "Infinity".
		if(d==Math.rint(d) && !Double.isInfinite(d) && Math.abs(d)<1e15) {
			b.append((long)d);
		} else {
			b.append(d);
		}
	}

	public static void addBoolean(StringBuilder b, Boolean v) {
		// Null counts as false.
		b.append(v!=null && v.booleanValue() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * New line in the generated script.
	 */
	public static void writeln(ResponseWriter writer) throws IOException {
		writer.write('\n');
	}

	/**
	 * New line after a start tag (the tag is closed first).
	 */
	public static void writelnAfterStartTag(ResponseWriter writer) throws IOException {
		// Writing an empty text makes the writer finish the pending start tag, so the newline is
		// not written inside it.
		writer.writeText("", null); //$NON-NLS-1$
		writer.write('\n');
	}

	/**
	 * New line as text content.
	 */
	public static void writeTextln(ResponseWriter writer) throws IOException {
		writer.writeText("\n", null); //$NON-NLS-1$
	}

	public static void writeTextBlank(ResponseWriter writer) throws IOException {
		writer.writeText(" ", null); //$NON-NLS-1$
	}

	/**
	 * A count of zero or less writes nothing.
	 */
	public static void writeTextBlank(ResponseWriter writer, int count) throws IOException {
		for(int i=0; i<count; i++) {
			writer.writeText(" ", null); //$NON-NLS-1$
		}
	}
}
