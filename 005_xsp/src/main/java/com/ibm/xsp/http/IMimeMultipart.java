package com.ibm.xsp.http;

/**
 * Rich text value: its HTML and the MIME parts it contains.
 */
public interface IMimeMultipart {

	String getHTML();

	/** The HTML with the tags stripped. */
	String getContentAsText();

	/** The sum of the part lengths, or the HTML length when there are no parts. */
	long getContentLength();

	String getItemName();

	long[] getMimeLengths();

	IMimePart[] getMimeParts();

	String[] getMimeTypes();

	boolean isSameAs(IMimeMultipart mimeMultipart);

	/** Whether the HTML has already been through the HTML converter. */
	boolean isHTMLConverted();

	/**
	 * Sets the flag that isHTMLConverted reports.
	 */
	void setHTMLConverted(boolean converted);
}
