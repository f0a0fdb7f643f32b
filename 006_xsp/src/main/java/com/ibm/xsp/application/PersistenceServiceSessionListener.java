package com.ibm.xsp.application;

import com.ibm.xsp.persistence.PersistenceService;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Removes the content persisted for a session (uploaded files...) when the session ends.
 */
public class PersistenceServiceSessionListener implements HttpSessionListener {

	public void sessionCreated(HttpSessionEvent event) {
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		ApplicationEx app = ApplicationEx.getInstance();
		// With no application instance or no persistence service nothing is removed.
		PersistenceService ps = app!=null ? app.getPersistenceService() : null;
		if(ps!=null) {
			// A null folder stands for every folder of the session
			try {
				// The folder is named by the session id.
				ps.deleteFolder(event.getSession().getId(), null);
			} catch(java.io.IOException ex) {
				// A failed removal is only logged, so ending the session never fails; the content
				// stays on disk.
				if(com.ibm.xsp.core.CoreLogger.get().isWarnEnabled()) {
					com.ibm.xsp.core.CoreLogger.get().warnp(this, "sessionDestroyed", ex, "Cannot remove the persisted content of the session {0}", event.getSession().getId()); //$NON-NLS-1$ //$NLW-PersistenceServiceSessionListener.Cannotremovethepersistedcontent-2$
				}
			}
		}
	}
}
