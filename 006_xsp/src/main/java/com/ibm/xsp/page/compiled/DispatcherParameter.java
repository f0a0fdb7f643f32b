package com.ibm.xsp.page.compiled;

/**
 * Parameters given to a page dispatcher when it is created.
 */
public class DispatcherParameter {

	/**
	 * Fixed when the dispatcher is created.
	 */
	private final String pageName;

	public DispatcherParameter(String pageName) {
		this.pageName = pageName;
	}

	public String getPageName() {
		return pageName;
	}
}
