// Stand-in for the desktop client platform's content service interfaces (CSI): service failure.
package com.ibm.csi.types;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
