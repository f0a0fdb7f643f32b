// Stand-in for the server-side script engine (com.ibm.jscript): a script text that does not parse.
package com.ibm.jscript.parser;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
