package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIComponentTag;

/**
 * Control of the page markup, with the component and renderer types of its tag.
 */
public class XspLineBreak extends UIComponentTag {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.LineBreak"; //$NON-NLS-1$
	/**
	 * Same string as COMPONENT_TYPE; the constructor installs it as the renderer type.
	 */
	public static final String RENDERER_TYPE = "com.ibm.xsp.LineBreak"; //$NON-NLS-1$

	public XspLineBreak() {
		setRendererType(RENDERER_TYPE);
	}
}
