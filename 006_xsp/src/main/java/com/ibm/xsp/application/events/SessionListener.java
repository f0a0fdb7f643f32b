package com.ibm.xsp.application.events;

import com.ibm.xsp.application.ApplicationEx;

import javax.servlet.http.HttpSessionEvent;

/**
 * Told when a session of the application starts and ends.
 */
public interface SessionListener {

	void sessionCreated(ApplicationEx application, HttpSessionEvent event);

	void sessionDestroyed(ApplicationEx application, HttpSessionEvent event);
}
