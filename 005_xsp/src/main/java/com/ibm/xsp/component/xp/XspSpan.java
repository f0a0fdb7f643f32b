package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIComponentTag;

/**
 * Control of the page markup, with the component and renderer types of its tag.
 */
public class XspSpan extends UIComponentTag {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.Span"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.Span"; //$NON-NLS-1$

	public XspSpan() {
		// Only the renderer type is set here; the component and renderer types are the same
		// string.
		setRendererType(RENDERER_TYPE);
	}
}
