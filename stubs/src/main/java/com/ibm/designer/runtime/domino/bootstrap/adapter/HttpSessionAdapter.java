// Stand-in for the web server's session adapter (com.ibm.designer.runtime.domino.bootstrap.adapter): the browser session id the host tracks.
package com.ibm.designer.runtime.domino.bootstrap.adapter;

/**
 * The host tracks the browser session (cookie); the module keeps the session data, keyed by id.
 */
public interface HttpSessionAdapter {
	String getId();
}
