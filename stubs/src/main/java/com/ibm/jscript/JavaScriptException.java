// Stand-in for the server-side script engine (com.ibm.jscript): base of the script errors.
package com.ibm.jscript;

public class JavaScriptException extends Exception {
	private static final long serialVersionUID = 1L;

	public JavaScriptException() {
	}

	public JavaScriptException(Throwable cause, String message) {
		super(message, cause);
	}
}
