// Stand-in for the outside utility library (com.ibm.commons): IOException wrapping a cause.
package com.ibm.commons.util;

import java.io.IOException;

public class AbstractIOException extends IOException {
	private static final long serialVersionUID = 1L;

	public AbstractIOException(Throwable cause) {
		super(cause!=null ? cause.getMessage() : null, cause);
	}
}
