package com.ibm.xsp.component;

import javax.faces.component.UIComponentBase;

/**
 * Script run when the client platform publishes an event.
 */
public class UIPlatformEvent extends UIComponentBase {

	public static final String COMPONENT_FAMILY = "com.ibm.xsp.PlatformEvent"; //$NON-NLS-1$

	@Override
	public String getFamily() {
		// Renderers are matched to this component by this family.
		return COMPONENT_FAMILY;
	}
}
