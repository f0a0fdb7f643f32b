// Stand-in for the desktop client's "xspnsf:" URL protocol handler (com.ibm.domino.xsp.bridge.websrv.protocol).
package com.ibm.domino.xsp.bridge.websrv.protocol;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** Opens xspnsf: URLs through the handler the runtime installed. */
public class Handler extends URLStreamHandler {

	public interface XSPNSFHandler {
		URLConnection openConnection(URL u) throws IOException;
	}

	public static XSPNSFHandler xspnsfHandler;

	protected URLConnection openConnection(URL u) throws IOException {
		if(xspnsfHandler==null) {
			throw new IOException("No handler for "+u);
		}
		return xspnsfHandler.openConnection(u);
	}
}
