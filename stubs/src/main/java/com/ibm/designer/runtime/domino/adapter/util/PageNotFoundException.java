// Stand-in for the application runtime's "page not found" error (com.ibm.designer.runtime.domino.adapter.util): the host answers 404.
package com.ibm.designer.runtime.domino.adapter.util;

import javax.servlet.ServletException;

public class PageNotFoundException extends ServletException {
	private static final long serialVersionUID = 1L;

	public PageNotFoundException(String message) {
		super(message);
	}
}
