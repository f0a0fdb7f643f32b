/*
 * Checks a named admin permission against the permissions the policy grants to the current
 * application database, not to the calling code. When a security manager is installed, checkAccess
 * builds a context with one protection domain whose code source is the database's script URL and
 * asks the manager to check the permission in it; with no security manager it does nothing.
 */
package com.ibm.xsp.debug;

import com.ibm.designer.runtime.domino.adapter.security.AdminPermission;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.domino.xsp.module.nsf.NotesURL;
import com.ibm.xsp.domino.DominoLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

import lotus.domino.Database;
import lotus.domino.NotesException;

public class DebugSecurity {
    public static void checkAccess(String name){
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            AccessControlContext accessControlContext = getProfilerAccessControlContext();
            // The check runs against the built context instead of the caller's stack, and a denial
            // surfaces as the SecurityException thrown by checkPermission.
            sm.checkPermission(new AdminPermission(name), accessControlContext);
        }
    }
    
    private static AccessControlContext getProfilerAccessControlContext(){
        // get the profiler code location and permissionSet
        URL location = null;
        try {
            NotesContext ctx = NotesContext.getCurrentUnchecked();
            Database db = ctx.getCurrentDatabase();
            // Lowercased so the URL does not depend on how the file path is cased.
            String dbname = db.getFilePath().toLowerCase();
            location = NotesURL.createNSFUrl(dbname, "/script/");
        } catch (MalformedURLException e) {
            if(DominoLogger.CORE.isTraceDebugEnabled()){
                String debugMsg = ""; //$NON-NLS-1$
                DominoLogger.CORE.traceDebugp(DebugSecurity.class, "getProfilerAccessControlContext", e, debugMsg);
            }
        } catch (NotesException e) {
            if(DominoLogger.CORE.isTraceDebugEnabled()){
                String debugMsg = ""; //$NON-NLS-1$
                DominoLogger.CORE.traceDebugp(DebugSecurity.class, "getProfilerAccessControlContext", e, debugMsg);
            }
        }
        // If building the URL failed above, location is still null here and the code source
        // carries no location.
        final CodeSource cs = new CodeSource(location, (CodeSigner[])null);
        PermissionCollection pc = null;
        // Runs privileged so reading the policy is not itself checked against the callers on the
        // stack.
        pc = AccessController.doPrivileged( new PrivilegedAction<PermissionCollection>(){
            public PermissionCollection run(){
                return Policy.getPolicy().getPermissions(cs);
            }
        });
        final ProtectionDomain[] ps = new ProtectionDomain[1];
        ps[0] = new ProtectionDomain(cs, pc);
        AccessControlContext accessControlContext = new AccessControlContext(ps);
        return accessControlContext;
    }
}
