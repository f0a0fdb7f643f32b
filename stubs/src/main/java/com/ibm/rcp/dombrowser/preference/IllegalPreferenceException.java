// Stand-in for the desktop client platform: bad browser preference.
package com.ibm.rcp.dombrowser.preference;

public class IllegalPreferenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllegalPreferenceException(String message) {
		super(message);
	}
}
