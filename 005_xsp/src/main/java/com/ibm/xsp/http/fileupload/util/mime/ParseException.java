package com.ibm.xsp.http.fileupload.util.mime;

/**
 * Internal exception thrown by the MIME parsing logic.
 */
final class ParseException extends Exception {
	private static final long serialVersionUID = 5355281266579392077L;

	/**
	 * Message-only exception; no constructor takes a cause, so nothing is chained.
	 */
	public ParseException(String message) {
		super(message);
	}
}
