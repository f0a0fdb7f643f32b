// Stand-in for the server's "xspnsf:" URL protocol handler (found by the JDK through java.protocol.handler.pkgs=sun.net.www.protocol).
package sun.net.www.protocol.xspnsf;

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
