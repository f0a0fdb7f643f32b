package com.ibm.xsp.rcp;

import org.eclipse.ui.part.ViewPart;

/**
 * Client context of a request: the view part showing the page.
 */
public interface IRcpContext {
	/**
	 * The view part showing the page this request belongs to.
	 */
	public ViewPart getViewPart();
}
