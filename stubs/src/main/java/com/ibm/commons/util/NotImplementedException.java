// Stand-in for the outside utility library (com.ibm.commons): unsupported operation error.
package com.ibm.commons.util;

public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotImplementedException() {
		super("Not implemented");
	}
	public NotImplementedException(String msg) {
		super(msg);
	}
}
