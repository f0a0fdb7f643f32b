// Stand-in for the desktop client platform: listener for platform login and logout.
package com.ibm.rcp.security.auth.events;

public interface ILoginContextEventListener {
	public void handleLogin(LoginContextEvent event);

	public void handleLogout(LoginContextEvent event);
}
