/*
 * Runs a task on a thread that has no NotesContext, giving it the creating module's context. The
 * constructor captures the current module and a session cloner. run() later builds a fresh
 * context, platform hooks, class loader and Session around the subclass's run(Session). Setup uses
 * nested try blocks so each step is undone in reverse order even when the task throws: the session
 * is recycled, the class loader restored, the view part closed and the thread context ended.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.commons.Platform;
import com.ibm.domino.xsp.module.nsf.platform.NotesPlatform;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import lotus.domino.Session;

public abstract class ThreadSessionExecutor<T> {

	// NB The new context is set up here directly:
	//    - The ClassLoader is set to the Module
	//    - The SecurityManager privileges are applied
	//    - The Designer Platform is initialized
	//    - The Session is opened from the SessionCloner
	
	private NSFComponentModule module;
	/**
	 * Chosen at construction; the boolean constructor picks the designer cloner with or without
	 * full admin access.
	 */
	private SessionCloner sessionCloner;
	
	/**
	 * Must be called on a thread that has a current NotesContext, since both fields are read from
	 * it.
	 */
	public ThreadSessionExecutor() {
		this.module = NotesContext.getCurrent().getModule();
		this.sessionCloner = SessionCloner.getSessionCloner();
	}
	
	public ThreadSessionExecutor(boolean fullAdminAccess) {
		this.module = NotesContext.getCurrent().getModule();
		this.sessionCloner = SessionCloner.getDesignerSessionCloner(fullAdminAccess);
	}
	
	public T run() throws Exception {
		NotesContext oldContext = NotesContext.getCurrentUnchecked();
		// Fails when the thread already has a context, so an existing one is never overwritten.
		if(oldContext!=null) {
			throw new IllegalStateException();
		}
		// A destroyed module also fails at once; otherwise its access time is refreshed.
		if(module.isDestroyed()) {
			throw new IllegalStateException();
		}
		module.updateLastModuleAccess();
		boolean restricted = false;
		// Only a server session cloner can mark the new context as restricted; any other cloner
		// leaves it unrestricted.
		if(sessionCloner instanceof NotesContext.ServerSessionCloner) {
			restricted = ((NotesContext.ServerSessionCloner)sessionCloner).isRestricted();
		}
		NotesContext nc = new NotesContext(module, restricted);
		NotesContext.initThread(nc);
		try {
           	Platform p = Platform.getInstance();
           	NotesPlatform np = (p instanceof NotesPlatform)? (NotesPlatform)p: null;
            if( np!=null ) {
        		np.openingXPagesViewPart();
        		np.addXPagesSecurityManager();
       		}
			try {
				// We have to change the ClassLoader
				final ClassLoader oldCL = AccessController.doPrivileged( new PrivilegedExceptionAction<ClassLoader>() {
					public ClassLoader run() throws Exception {
						ClassLoader oldCL = Thread.currentThread().getContextClassLoader();
						Thread.currentThread().setContextClassLoader(module.getModuleClassLoader());
						return oldCL;
					}
				});
				try {
					// Open the Session
					 final Session session = sessionCloner.getSession();
					try {
						// Check if we have a SecurityManager - enter the custom privileges if required
						AccessControlContext acc = null;
						// With a security manager installed, the task runs under the access
						// control context of the module's loader, which is cast to
						// ModuleClassLoader.
						if( System.getSecurityManager()!=null ) {
							acc = ((ModuleClassLoader)module.getModuleClassLoader()).getAccessControlContext();
						}
						
						// Run now!
						if(acc==null) {
							return run(session);
						} else {
							try {
								return AccessController.doPrivileged( new PrivilegedExceptionAction<T>() {
									public T run() throws Exception {
										return ThreadSessionExecutor.this.run(session);
									}
								}, acc);
							} catch(PrivilegedActionException ex) {
								// Unwraps the wrapper so callers see the exception that
								// run(Session) threw.
								throw ex.getException();
							}
						}
					} finally {
						// Runs on every exit path before the class loader is reset; since recycle
						// clears the cached session, each run opens its own.
						sessionCloner.recycle();
					}
				} finally {
					// Reset the class loader
					AccessController.doPrivileged( new PrivilegedExceptionAction<Void>() {
						public Void run() throws Exception {
							Thread.currentThread().setContextClassLoader(oldCL);
							return null;
						}
	
					});
				}
			} finally {
	           	if( np!=null ) {
					np.closingXPagesViewPart();
	       		}
			}
		} finally {
			NotesContext.termThread();
		}
	}
	
	protected abstract T run(Session session) throws Exception;
}
