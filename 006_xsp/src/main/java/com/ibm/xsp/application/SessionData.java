package com.ibm.xsp.application;

import com.ibm.commons.Platform;

import java.io.Serializable;

/**
 * Data kept in the session for the runtime.
 */
public class SessionData implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SESSION_KEY = "com.ibm.xsp.SessionData"; //$NON-NLS-1$

	/** The browser's time zone is not asked for. */
	public static final int TIMEZONE_UNKNOWN = 0;
	/** The browser's time zone is asked for: the page scripts set the xspTimeZone cookie. */
	public static final int TIMEZONE_REQUESTED = 2;

	/**
	 * The setter takes any int; only TIMEZONE_UNKNOWN and TIMEZONE_REQUESTED are named here.
	 */
	private int clientTimeZoneState = TIMEZONE_UNKNOWN;
	private String[] runningContext;
	private java.util.Locale locale;

	public int getClientTimeZoneState() {
		return clientTimeZoneState;
	}
	public void setClientTimeZoneState(int state) {
		this.clientTimeZoneState = state;
	}

	/**
	 * Contexts the session runs in: "Notes" on the client platform, else "Web".
	 */
	public String[] getRunningContext() {
		// Computed once and then kept with the session; setRunningContext(null) makes the next
		// call compute it again. The stored array itself is returned, so changing its items
		// changes the session's value.
		if(runningContext==null) {
			boolean notes = Platform.getInstance().isPlatform("Notes"); //$NON-NLS-1$
			runningContext = new String[] { notes ? "Notes" : "Web" }; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return runningContext;
	}
	public void setRunningContext(String[] runningContext) {
		this.runningContext = runningContext;
	}

	/**
	 * Locale chosen for the session, or null to use the one of the request.
	 */
	public java.util.Locale getLocale() {
		return locale;
	}
	public void setLocale(java.util.Locale locale) {
		this.locale = locale;
	}
}
