/*
 * Holds, in final fields, what one compiled page instance is created with: the dispatcher
 * parameters, the faces context, the page name and locale, the index of its localized strings and
 * whether it is a custom control.
 */
package com.ibm.xsp.page.compiled;

import java.util.Locale;

import javax.faces.context.FacesContext;

/**
 * Parameters of a compiled page instance.
 */
public class PageParam {

	private final DispatcherParameter dispatcherParameter;
	private final FacesContext context;
	private final String pageName;
	private final Locale locale;
	/**
	 * Stored as given with no range check, so a wrong index shows up only where the strings are
	 * looked up.
	 */
	private final int propertiesIndex;
	private final boolean customControl;

	public PageParam(DispatcherParameter dispatcherParameter, FacesContext context, String pageName, Locale locale, int propertiesIndex, boolean customControl) {
		this.dispatcherParameter = dispatcherParameter;
		this.context = context;
		this.pageName = pageName;
		this.locale = locale;
		this.propertiesIndex = propertiesIndex;
		this.customControl = customControl;
	}

	public DispatcherParameter getDispatcherParameter() {
		return dispatcherParameter;
	}
	public FacesContext getContext() {
		return context;
	}
	public String getPageName() {
		return pageName;
	}
	public Locale getLocale() {
		return locale;
	}
	/**
	 * Index of the localized strings to use (see AbstractCompiledPageDispatcher.setPageDetails).
	 */
	public int getPropertiesIndex() {
		return propertiesIndex;
	}
	public boolean isCustomControl() {
		return customControl;
	}
}
