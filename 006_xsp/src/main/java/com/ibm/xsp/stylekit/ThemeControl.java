package com.ibm.xsp.stylekit;

/**
 * A control whose look comes from the theme, by its family name.
 */
public interface ThemeControl {

	/**
	 * The family name under which the theme looks up the control's look.
	 */
	String getStyleKitFamily();
}
