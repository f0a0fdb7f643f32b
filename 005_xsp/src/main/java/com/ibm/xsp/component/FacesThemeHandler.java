package com.ibm.xsp.component;

/**
 * Component that applies theme properties itself; returns false to let the theme set them.
 */
public interface FacesThemeHandler {
	/**
	 * True when the component took the property; false lets the theme set it.
	 */
	public boolean setThemeProperty(String name, Object value);
}
