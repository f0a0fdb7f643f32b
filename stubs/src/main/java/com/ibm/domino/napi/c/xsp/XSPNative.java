// Stand-in for the document database API: native API, sessions for page requests, restrictions of signers, context database, back-end profiler.
package com.ibm.domino.napi.c.xsp;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import lotus.domino.ACL;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.local.Handles;
import lotus.domino.local.Name;

import com.ibm.domino.napi.NException;

/**
 * A signer runs unrestricted when named in the notes.ini variable XPagesUnrestrictedSigners (comma
 * separated, "*" for all); with no such variable every signer is unrestricted.
 */
public class XSPNative {
	private XSPNative() {
	}

	public static Session createXPageSession(String userName, long userNameList, boolean enforceAccess, boolean previewServer) throws NotesException {
		return new lotus.domino.local.Session(userName, false);
	}

	public static Session createXPageSessionExt(String userName, long userNameList, boolean enforceAccess, boolean previewServer, boolean restricted) throws NotesException {
		return new lotus.domino.local.Session(userName, restricted);
	}

	public static boolean isRestrictedSigner(Session session, String signer) throws NotesException {
		String list = lotus.domino.local.Session.environment("XPagesUnrestrictedSigners");
		if (list.length() == 0 || signer == null) {
			return false;
		}
		for (String s : list.split(",")) {
			if (s.trim().equals("*") || new Name(signer).matches(s.trim())) {
				return false;
			}
		}
		return true;
	}

	/** Restricts the session when the signer of the resource is restricted; returns whether it did. */
	public static boolean downgradeXPageRestrictions(Session session, String signer, String resourceName, int flags) throws NotesException {
		boolean restrict = isRestrictedSigner(session, signer);
		if (restrict) {
			((lotus.domino.local.Session) session).setRestricted(true);
		}
		return restrict;
	}

	public static void setXPageRestrictions(Session session, String signer, boolean restricted) throws NotesException {
		((lotus.domino.local.Session) session).setRestricted(restricted);
	}

	public static long getDBHandle(Database db) throws NotesException {
		return Handles.put(((lotus.domino.local.Database) db).getStore());
	}

	public static void setContextDatabase(Session session, long hDb) throws NotesException {
		lotus.domino.local.Session s = (lotus.domino.local.Session) session;
		s.setCurrentDatabase(new lotus.domino.local.Database(s, hDb));
	}

	/** The execution control list is checked through Ces with the context handle itself. */
	public static void setEclHandle(Session session, long hEcl) throws NException {
		// nothing kept on the session
	}

	/** Editors and above may edit; an author may edit a new document or one naming the user in Authors. */
	public static boolean isDocEditable(Document doc) throws NotesException {
		Database db = doc.getParentDatabase();
		String user = db.getParent().getEffectiveUserName();
		int level = db.queryAccess(user);
		if (level >= ACL.LEVEL_EDITOR) {
			return true;
		}
		if (level < ACL.LEVEL_AUTHOR) {
			return false;
		}
		if (doc.isNewNote()) {
			return true;
		}
		for (Object a : doc.getItemValue("Authors")) {
			if (new Name(user).matches(String.valueOf(a))) {
				return true;
			}
		}
		return false;
	}

	/** The start and stop times (ms) of the sessions being profiled. */
	private static final Map<Session, long[]> profiled = Collections.synchronizedMap(new WeakHashMap<Session, long[]>());

	public static void startXpgBEProfiler(Session session) throws NotesException {
		profiled.put(session, new long[] { System.currentTimeMillis(), 0 });
	}

	public static void stopXpgBEProfiler(Session session) throws NotesException {
		long[] t = profiled.get(session);
		if (t != null) {
			t[1] = System.currentTimeMillis();
		}
	}

	/** Writes the title and the profiled interval of the session (start, end, milliseconds) into the document. */
	public static void getXpgBEProfilerResults(Session session, Document doc, String title) throws NotesException {
		long[] t = profiled.remove(session);
		if (t == null) {
			throw new NotesException(4000, "The session was not profiled");
		}
		long end = t[1] != 0 ? t[1] : System.currentTimeMillis();
		doc.replaceItemValue("Title", title);
		doc.replaceItemValue("StartTime", new Date(t[0]));
		doc.replaceItemValue("EndTime", new Date(end));
		doc.replaceItemValue("ElapsedTime", Double.valueOf(end - t[0]));
	}
}
