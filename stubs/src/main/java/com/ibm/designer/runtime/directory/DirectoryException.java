// Stand-in for the application runtime's directory error (com.ibm.designer.runtime.directory).
package com.ibm.designer.runtime.directory;

public class DirectoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public DirectoryException(Throwable cause, String message) {
		super(message, cause);
	}
}
