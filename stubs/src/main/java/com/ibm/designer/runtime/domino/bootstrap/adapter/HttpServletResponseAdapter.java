// Stand-in for the web server's response adapter (com.ibm.designer.runtime.domino.bootstrap.adapter): the raw HTTP response the host sends back.
package com.ibm.designer.runtime.domino.bootstrap.adapter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Raw response channel of the host's HTTP listener. Status and headers must be set before the
 * first byte is written to the output stream; after that isCommitted() is true.
 */
public interface HttpServletResponseAdapter {
	void setStatus(int status, String message);
	void setHeader(String name, String value);
	void addHeader(String name, String value);
	boolean containsHeader(String name);
	void removeHeader(String name);
	OutputStream getOutputStream() throws IOException;
	boolean isCommitted();
	void flushBuffer() throws IOException;
	/** Drops what was written and not sent yet. */
	void resetBuffer();
}
