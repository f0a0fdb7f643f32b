// Stand-in for the desktop client platform: XML message parse failure.
package com.ibm.workplace.notes.ipc.xml.parser;

public class ParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
