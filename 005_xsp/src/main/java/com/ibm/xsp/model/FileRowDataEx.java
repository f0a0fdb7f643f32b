package com.ibm.xsp.model;

/**
 * File row that also knows the content id under which the file is embedded.
 */
public interface FileRowDataEx {
	/**
	 * The content id under which this file is embedded in the document.
	 */
	public String getCID();
}
