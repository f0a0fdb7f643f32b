// Stand-in for the web server's native request context (com.ibm.designer.runtime.domino.bootstrap.adapter): database handles and access flags of a request.
package com.ibm.designer.runtime.domino.bootstrap.adapter;

/**
 * Implemented by request adapters of a host that opened the databases for the request.
 */
public interface DominoHttpXspNativeContext {
	long getServerDBHandle();
	long getUserDBHandle();
	long getUserListHandle();
	boolean getEnforceAccess();
	boolean getPreviewServer();
}
