package com.ibm.xsp.application;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Forwards the session events of the web module to the session listeners of the application.
 */
public class ApplicationSessionListener implements HttpSessionListener {

	public void sessionCreated(HttpSessionEvent event) {
		ApplicationEx app = ApplicationEx.getInstance();
		// Only an ApplicationExImpl fires the events; with no instance, or another type, the event
		// is dropped.
		if(app instanceof ApplicationExImpl) {
			((ApplicationExImpl)app).fireSessionCreated(event);
		}
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		ApplicationEx app = ApplicationEx.getInstance();
		if(app instanceof ApplicationExImpl) {
			((ApplicationExImpl)app).fireSessionDestroyed(event);
		}
	}
}
