package com.ibm.xsp.page;

import com.ibm.xsp.FacesExceptionEx;

/**
 * The resource did not change since the date given by the client (HTTP 304).
 */
public class PageNotModifiedException extends FacesExceptionEx {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the resource name is given; there is no cause.
	 */
	public PageNotModifiedException(String resourceName) {
		super(resourceName);
	}
}
