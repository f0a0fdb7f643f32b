package com.ibm.xsp.webapp.resources;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A resource found by a ResourceProvider, written to the HTTP response.
 */
public interface Resource {

	/**
	 * Writes this resource to the response; any IOException from the streams reaches the caller.
	 */
	void write(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
