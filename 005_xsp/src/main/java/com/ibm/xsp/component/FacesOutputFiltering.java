package com.ibm.xsp.component;

/**
 * Component whose output text goes through an html filter.
 */
public interface FacesOutputFiltering {
	/**
	 * Name of the html filter run on the text before it is written.
	 */
	public String getHtmlFilterName();
}
