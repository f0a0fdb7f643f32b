// Stand-in for the outside utility library (com.ibm.commons): JSON read/write error.
package com.ibm.commons.util.io.json;

public class JsonException extends Exception {
	private static final long serialVersionUID = 1L;

	public JsonException(Throwable cause, String msg) {
		super(msg, cause);
	}
	public JsonException(String msg) {
		super(msg);
	}
}
