package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIScriptCollector;

/**
 * Control of the page markup, with the component type of its tag.
 */
public class XspScriptCollector extends UIScriptCollector {

	/**
	 * Registration key only. All behaviour comes from UIScriptCollector, since this class adds no
	 * members.
	 */
	public static final String COMPONENT_TYPE = "com.ibm.xsp.ScriptCollector"; //$NON-NLS-1$
}
