package com.ibm.xsp.page;

import com.ibm.xsp.FacesExceptionEx;

/**
 * The requested page or resource does not exist (HTTP 404).
 */
public class PageNotFoundException extends FacesExceptionEx {

	private static final long serialVersionUID = 1L;

	/**
	 * The page name is the only text given.
	 */
	public PageNotFoundException(String pageName) {
		super(pageName);
	}
	public PageNotFoundException(String pageName, Throwable cause) {
		super(pageName, cause);
	}
}
