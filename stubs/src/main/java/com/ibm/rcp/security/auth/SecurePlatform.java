// Stand-in for the desktop client platform: the platform's login; secure login is off here, so nothing waits for it.
package com.ibm.rcp.security.auth;

import java.util.ArrayList;
import java.util.List;

import com.ibm.rcp.security.auth.events.ILoginContextEventListener;

public class SecurePlatform {
	private static final LoginContext context = new LoginContext();

	public static class LoginContext {
		private final List<ILoginContextEventListener> listeners = new ArrayList<ILoginContextEventListener>();

		public synchronized void addListener(ILoginContextEventListener l) {
			listeners.add(l);
		}

		public synchronized void removeListener(ILoginContextEventListener l) {
			listeners.remove(l);
		}
	}

	public static boolean isEnabled() {
		return false;
	}

	/**
	 * Always true; the platform checks the actual login.
	 */
	public static boolean isLoggedIn() {
		return true;
	}

	public static LoginContext getLoginContext() {
		return context;
	}
}
