package com.ibm.xsp.rcp;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Receives the requests a page sends through the JavaScript bridge (see {@link JSBridge}).
 */
public interface JSBridgeHandler {
	/**
	 * doc is the document of the page sending the request; name selects the request.
	 */
	public void handleJSbridgeRequest(Document doc, String name, Map<String,Object> parameters);
}
