// Stand-in for the application runtime's servlet factory extension (com.ibm.designer.runtime.domino.adapter).
package com.ibm.designer.runtime.domino.adapter;

import javax.servlet.ServletException;

/**
 * Contributes servlets to modules that accept factories; registered as a service
 * (META-INF/services/com.ibm.designer.runtime.domino.adapter.IServletFactory).
 */
public interface IServletFactory {
	void init(ComponentModule module);
	/** The servlet for the path, or null when the path is not the factory's. */
	ServletMatch getServletMatch(String contextPath, String path) throws ServletException;
}
