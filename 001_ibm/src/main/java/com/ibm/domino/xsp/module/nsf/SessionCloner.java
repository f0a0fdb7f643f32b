/*
 * Holds at most one lazily created Session per instance, and subclasses supply how it is created;
 * the static getters return the cloners kept by the current NotesContext.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.domino.napi.c.BackendBridge;

import lotus.domino.NotesException;
import lotus.domino.Session;

public abstract class SessionCloner {
	
	public static SessionCloner getSessionCloner() {
		return NotesContext.getCurrent().getSessionCloner();
	}
	public static SessionCloner getDesignerSessionCloner(boolean fullAdminAccess) {
		return NotesContext.getCurrent().getDesignerSessionCloner(fullAdminAccess);
	}
	
	private Session session;
	protected SessionCloner() {
	}
	
	public Session getSession() throws NotesException {
		// The same session is returned on later calls until recycle() runs.
		if(session==null) {
			session = createSession();
			
			// Keep the cloned Session from being recycled until recycle() is called
			BackendBridge.setNoRecycle(session, session, true);
		}
		return session;
	}
	
	public void recycle() throws NotesException {
		if(session!=null) {
			// Lifts the protection set in getSession before recycling, then clears the field so
			// the next getSession builds a fresh session.
			BackendBridge.setNoRecycle(session, session, false);
			session.recycle();
			session = null;
		}
	}
	
	protected abstract Session createSession() throws NotesException;
}
