package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIFormEx;

/**
 * Control of the page markup, with the component type of its tag.
 */
public class XspForm extends UIFormEx {

	/**
	 * Component type of this control's tag. The class adds no state of its own.
	 */
	public static final String COMPONENT_TYPE = "com.ibm.xsp.Form"; //$NON-NLS-1$
}
