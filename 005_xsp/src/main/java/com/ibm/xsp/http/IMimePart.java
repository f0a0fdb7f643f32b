package com.ibm.xsp.http;

/**
 * One MIME part of a rich text value.
 */
public interface IMimePart {

	String getContentType();

	/**
	 * Length of the part's content as given when it was created.
	 */
	long getLength();
}
