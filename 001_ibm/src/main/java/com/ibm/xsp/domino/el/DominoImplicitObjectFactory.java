/*
 * Supplies the database, session and two signer sessions to expressions. createImplicitObjects
 * puts "session" and "database" into the request map at once, while getDynamicImplicitObject
 * builds the two signer sessions only when asked for them by name. Each find method reads from the
 * current NotesContext when there is one. When there is none, it falls back to the HTTP session
 * map under the KEY_ constants.
 */
package com.ibm.xsp.domino.el;

import com.ibm.commons.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.el.ImplicitObjectFactory;
import com.ibm.xsp.util.TypedUtil;

import java.util.Map;

import javax.faces.context.FacesContext;

import lotus.domino.Database;
import lotus.domino.Session;

public class DominoImplicitObjectFactory implements ImplicitObjectFactory{
    
    /**
     * These are session-map keys read by the find methods when no NotesContext is current; this
     * class reads them but never stores values under them.
     */
    public static final String KEY_DATABASE = "__0";
    public static final String KEY_SESSION = "__1";
    public static final String KEY_SESSIONASSIGNER = "__2";
    public static final String KEY_SESSIONASSIGNERWITHFULLACCESS = "__3";
    /**
     * These are the name and type pairs reported by getImplicitObjectList; the same array instance
     * is returned on each call.
     */
    private final String[][] implicitObjectList = new String[][] {
        {"database", Database.class.getName()},
        {"session", Session.class.getName()},
        {"sessionAsSigner", Session.class.getName()},
        {"sessionAsSignerWithFullAccess", Session.class.getName()},
    };

    public void createImplicitObjects(FacesContextEx context) {
        Map<String,Object> requestMap = TypedUtil.getRequestMap(context.getExternalContext());
        
        // Set a request scope database and session
        requestMap.put("session",  findDatabaseSession(context, requestMap) );
        requestMap.put("database", findDatabase(context, requestMap) );
    }
    
    public Object getDynamicImplicitObject(FacesContextEx context, String name) {
        // The signer sessions are created on demand
        if( StringUtil.equals(name, "sessionAsSigner")) {
            return findDatabaseSessionAsSigner( context );
        }
        
        if( StringUtil.equals(name, "sessionAsSignerWithFullAccess")) {
            return findDatabaseSessionAsSignerWithFullAccess(context);
        }
        
        return null;
    }
    
    public void destroyImplicitObjects(FacesContext context) {
    }
    
    public String[][] getImplicitObjectList() {
        return implicitObjectList;
    }
    
    public Session findDatabaseSession(FacesContext context, Map<String,Object> requestMap) {
        // A null result selects the session-map fallback; a missing key then yields null, and a
        // stored value of another type fails at the cast.
        NotesContext nc = NotesContext.getCurrentUnchecked();
        if (nc == null) {
            Map<String, Object> sessionMap = TypedUtil.getSessionMap(context.getExternalContext());
            return (Session)sessionMap.get(KEY_SESSION);
        }
        return nc.getCurrentSession();
    }
    public Session findDatabaseSessionAsSigner(FacesContext context) {
        // Same pattern as findDatabaseSession, but it uses the signer key and the signer session
        // of the NotesContext.
        NotesContext nc = NotesContext.getCurrentUnchecked();
        if (nc == null) {
            Map<String, Object> sessionMap = TypedUtil.getSessionMap(context.getExternalContext());
            return (Session)sessionMap.get(KEY_SESSIONASSIGNER);
        }
        return nc.getSessionAsSigner();
    }
    public Session findDatabaseSessionAsSignerWithFullAccess(FacesContext context) {
        // Same pattern again, using the full-access signer key and getSessionAsSignerFullAdmin.
        NotesContext nc = NotesContext.getCurrentUnchecked();
        if (nc == null) {
            Map<String, Object> sessionMap = TypedUtil.getSessionMap(context.getExternalContext());
            return (Session)sessionMap.get(KEY_SESSIONASSIGNERWITHFULLACCESS);
        }
        return nc.getSessionAsSignerFullAdmin();
    }
    public Database findDatabase(FacesContext context, Map<String,Object> requestMap) {
        // Same pattern, but it returns a Database taken from the NotesContext or from the session
        // map under KEY_DATABASE.
        NotesContext nc = NotesContext.getCurrentUnchecked();
        if (nc == null) {
            Map<String, Object> sessionMap = TypedUtil.getSessionMap(context.getExternalContext());
            return (Database)sessionMap.get(KEY_DATABASE);
        }
        return nc.getCurrentDatabase();
    }
}
