// Stand-in for the document database API: native API, the exception of the design-level native API.
package com.ibm.designer.domino.napi;

public class NotesAPIException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotesAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
