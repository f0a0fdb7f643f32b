package com.ibm.xsp.mum;

/**
 * Shared string constants for the widget runtime.
 */
public class MumConstants {

	public static final String XSP_SCOPE_CLASS = "/ibm/xsp/widget/layout/xspScopeClass.js";

	public static final String XSP_CLIENT_MASHUP = "ibm.xsp.widget.layout.xspClientMashup";
	
	/**
	 * Matched with a contained-within test against the session running context.
	 */
	public static final String IWIDGET_CONTEXT = "iWidget"; // value of the session running context for widget requests
	
	// returns the server name unchanged
	public static String normalizeServerName(String orgName) {
		return orgName;
	}

}
