// Stand-in for the desktop client platform: login or logout of the platform user.
package com.ibm.rcp.security.auth.events;

import java.util.EventObject;

public class LoginContextEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public LoginContextEvent(Object source) {
		super(source);
	}
}
