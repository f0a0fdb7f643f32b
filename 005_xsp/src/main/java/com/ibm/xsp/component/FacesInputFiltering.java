package com.ibm.xsp.component;

/**
 * Input whose submitted text goes through an html filter.
 */
public interface FacesInputFiltering {
	/**
	 * Name of the html filter run on the text as it is submitted.
	 */
	public String getHtmlFilterInName();
}
