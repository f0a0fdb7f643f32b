package com.ibm.xsp.model;

/**
 * Row of a file list: a file attached to a document.
 */
public interface FileRowData {
	/** URL that downloads the file. */
	public String getHref();
}
