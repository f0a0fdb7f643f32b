package com.ibm.xsp.model;

/**
 * Wraps a value for a file download. String values are ignored.
 */
public class FileDownloadValue {
	private Object value = null;
	
	/**
	 * Strings are stored as null, so getValue never returns a String.
	 */
	public FileDownloadValue(Object arg) {
		// Note, we just ignore the string type value
		if (arg instanceof String) {
			value = null;
		} else {
			value = arg;
		}
	}
	public Object getValue() {
		return value;
	}
	/**
	 * Same String rule as the constructor.
	 */
	public void setValue(Object o) {
		// Note, we just ignore the string type value
		if (o instanceof String) {
			value = null;
		} else {
			value = o;
		}
	}
}
