// Stand-in for the document database API: native API, the exception of native calls, with an error code.
package com.ibm.domino.napi;

public class NException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	/** A message with {0}, {1}... replaced by the parameters. */
	public NException(Throwable cause, String message, Object[] params) {
		super(format(message, params), cause);
		this.errorCode = 0;
	}

	public NException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	private static String format(String message, Object[] params) {
		String m = message == null ? "" : message;
		for (int i = 0; params != null && i < params.length; i++) {
			m = m.replace("{" + i + "}", String.valueOf(params[i]));
		}
		return m;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
