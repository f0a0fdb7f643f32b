package com.ibm.xsp.dojo;

import javax.faces.component.UIComponent;

/**
 * Helper giving the dojo widget settings to another component, the one rendered.
 */
public interface FacesDojoComponentDelegate extends FacesDojoComponent {
	/**
	 * The component that the dojo type and attributes apply to when rendering.
	 */
	public UIComponent getDojoComponent();
}
