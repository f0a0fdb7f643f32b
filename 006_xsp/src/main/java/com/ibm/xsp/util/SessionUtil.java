package com.ibm.xsp.util;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

/**
 * Session helpers.
 */
public class SessionUtil {

	/**
	 * Id of the session of the request (created when needed).
	 */
	public static String getSessionId(FacesContext context) {
		// Passing true creates a session when the request has none yet.
		HttpSession session = (HttpSession)context.getExternalContext().getSession(true);
		return session.getId();
	}
}
