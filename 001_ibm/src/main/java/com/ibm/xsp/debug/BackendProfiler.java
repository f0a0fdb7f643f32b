/*
 * Exposes the backend profiler: a static switch with a target database name, plus start and stop
 * calls that hand a session straight to native code. Results are collected afterwards by creating
 * a new document in the configured database, opened through a second session, letting native code
 * fill it from the profiled session, and saving it.
 */
package com.ibm.xsp.debug;

import com.ibm.domino.napi.c.xsp.XSPNative;
import com.ibm.xsp.library.XspContributor;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

public class BackendProfiler extends XspContributor {
    private static boolean enabled;
    private static String profilerDatabase;
    
    public static boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Sets both static fields together; the database name is only read later by
     * getXpgBEProfilerResults.
     */
    public static void enableProfiler(boolean enabled, String profilerDatabase) {
        BackendProfiler.enabled = enabled;
        BackendProfiler.profilerDatabase = profilerDatabase;
    }

    public static void startXpgBEProfiler(Session jsess) throws NotesException {
        XSPNative.startXpgBEProfiler(jsess);
    }

    public static void stopXpgBEProfiler(Session jsess) throws NotesException {
        XSPNative.stopXpgBEProfiler(jsess);
    }

    public static void getXpgBEProfilerResults(Session profiledSession, Session signerSession, String title) throws NotesException {
        // Opened through signerSession, not profiledSession; the profiled session is used only as
        // the source of the native results.
        Database db = signerSession.getDatabase("", profilerDatabase);
        try {
            Document doc = db.createDocument();
            try{
                XSPNative.getXpgBEProfilerResults(profiledSession, doc, title);
                doc.save();
            } finally {
                // The nested finally blocks free the document and database handles even when the
                // native read or the save throws.
                doc.recycle();
            }
        } finally {
            db.recycle();
        }
    }
}
