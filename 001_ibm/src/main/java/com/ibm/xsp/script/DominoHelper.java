/*
 * Runs Domino agents in three ways (locally, on the server, with a document context), each with
 * and without a string argument, and maps a server name to its DNS name. Every run method clears
 * the thread's context class loader, invokes the agent inside AccessController.doPrivileged, and
 * restores the previous loader in a finally block, so the loader is put back even when the agent
 * throws. A NotesException from the agent arrives wrapped in a PrivilegedActionException and is
 * unwrapped and rethrown unchanged.
 */
package com.ibm.xsp.script;

import com.ibm.commons.util.StringUtil;
import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.NotesUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import lotus.domino.Agent;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * This class is used to perform the agent invocations.
 */
public class DominoHelper {
    
    /**
     * A null or empty server name returns "" without a native call. Otherwise a native NException
     * is rethrown as a NotesException carrying it as the cause, so callers handle only
     * NotesException.
     */
    public static String getServerDNS(Session session, String server) throws NotesException {
        try {
            if (!StringUtil.isNotEmpty(server)) {
                return "";
            }
            return NotesUtil.dominoServerNameToDNSName(server);
        } catch (NException e) {
            NotesException ne = new NotesException();
            ne.initCause(e);
            throw ne;
        }
    }
    
    // ===========================================================================================================
    // Agent Invocation Triggers
    // ===========================================================================================================
    
    public static void run(final Agent agent) throws NotesException {
        // The previous loader is captured before the try so the finally can restore it; passing
        // null means the agent runs with no context class loader.
        ClassLoader prevCC = setCurrentLoader(Thread.currentThread(), null);
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NotesException {
                    agent.run();
                    return null;
                }
            });
        } catch (PrivilegedActionException pae) {
            // The action's run declares only NotesException, so the wrapped checked exception can
            // only be that type; unchecked exceptions pass through doPrivileged without wrapping.
            throw (NotesException)pae.getException();
        } finally {
            setCurrentLoader(Thread.currentThread(), prevCC);
        }
    }

    public static void run(final Agent agent, final String argument) throws NotesException {
        ClassLoader prevCC = setCurrentLoader(Thread.currentThread(), null);
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NotesException {
                    agent.run(argument);
                    return null;
                }
            });
        } catch (PrivilegedActionException pae) {
            throw (NotesException)pae.getException();
        } finally {
            setCurrentLoader(Thread.currentThread(), prevCC);
        }
    }
    
    public static int runOnServer(final Agent agent) throws NotesException {
        ClassLoader prevCC = setCurrentLoader(Thread.currentThread(), null);
        try {
            // doPrivileged returns Object, so the agent's int result is boxed into an Integer here
            // and unboxed after the call.
            Integer res = (Integer) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NotesException {
                    return new Integer(agent.runOnServer());
                }
            });
            return res.intValue();
        } catch (PrivilegedActionException pae) {
            throw (NotesException)pae.getException();
        } finally {
            setCurrentLoader(Thread.currentThread(), prevCC);
        }
    }
    
    public static int runOnServer(final Agent agent, final String argument) throws NotesException {
        ClassLoader prevCC = setCurrentLoader(Thread.currentThread(), null);
        try {
            Integer res = (Integer) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NotesException {
                    return new Integer(agent.runOnServer(argument));
                }
            });
            return res.intValue();
        } catch (PrivilegedActionException pae) {
            throw (NotesException)pae.getException();
        } finally {
            setCurrentLoader(Thread.currentThread(), prevCC);
        }
    }

    public static void runWithDocumentContext(final Agent agent, final Document document) throws NotesException {
        ClassLoader prevCC = setCurrentLoader(Thread.currentThread(), null);
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
            	public Object run() throws NotesException {
            		agent.runWithDocumentContext(document);
            		return null;
            	}
            });
        } catch (PrivilegedActionException pae) {
            throw (NotesException)pae.getException();
        } finally {
            setCurrentLoader(Thread.currentThread(), prevCC);
        }
    }
    
    public static void runWithDocumentContext(final Agent agent, final Document document, final String argument) throws NotesException {
        ClassLoader prevCC = setCurrentLoader(Thread.currentThread(), null);
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NotesException {
                    agent.runWithDocumentContext(document, argument);
                    return null;
                }
            });
        } catch (PrivilegedActionException pae) {
            throw (NotesException)pae.getException();
        } finally {
            setCurrentLoader(Thread.currentThread(), prevCC);
        }
    }
    
    /**
     * Swaps the thread's context class loader and returns the one it replaced, so callers pair two
     * calls: one setting null, and one in finally passing back the returned loader. The swap runs
     * inside doPrivileged because setContextClassLoader can be checked by a security manager.
     */
    private static ClassLoader setCurrentLoader(final Thread thread, final ClassLoader loader) {
        return (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                ClassLoader prevCC = thread.getContextClassLoader();
                thread.setContextClassLoader(loader);
                return prevCC;
            }
        });
    }    
}
