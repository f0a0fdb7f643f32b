package com.ibm.xsp.acl;

import com.ibm.xsp.FacesExceptionEx;

/**
 * The user may not access a resource (HTTP 401/403 for the request).
 */
public class NoAccessSignal extends FacesExceptionEx {

	private static final long serialVersionUID = 1L;

	public NoAccessSignal() {
		super();
	}
	public NoAccessSignal(Throwable cause) {
		super(cause);
	}
	public NoAccessSignal(String message) {
		super(message);
	}
	public NoAccessSignal(Throwable cause, String message) {
		// The cause comes first here but second to the parent; the message is not formatted.
		super(message, cause);
	}
}
