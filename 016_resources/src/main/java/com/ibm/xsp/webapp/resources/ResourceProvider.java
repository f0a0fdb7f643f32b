package com.ibm.xsp.webapp.resources;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the resource served for a path of the resource servlet, or null when the path is not
 * its own.
 */
public interface ResourceProvider {

	Resource getResource(HttpServletRequest request, String path);
}
