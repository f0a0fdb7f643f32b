// Stand-in for the document database API: native API, the bridge from database objects to handles, key lookup, context database.
package com.ibm.domino.napi.c;

import java.lang.reflect.Constructor;
import java.util.Vector;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Form;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.local.Handles;

public class BackendBridge {
	private BackendBridge() {
	}

	/**
	 * Forms of the stand-in hold no field formulas or data types, so there is nothing to compute or
	 * to reject: the document passes as it is.
	 */
	public static boolean computeWithForm(Document doc, boolean dataTypes, boolean raiseError) throws NotesException {
		return computeWithFormExt(doc, null, dataTypes, raiseError);
	}

	public static boolean computeWithFormExt(Document doc, Form form, boolean dataTypes, boolean raiseError) throws NotesException {
		if (!doc.isValid()) {
			throw new NotesException(4376, "Document has been removed");
		}
		return true;
	}

	public static long getDatabaseHandleRO(Database db) throws NotesException {
		return Handles.put(((lotus.domino.local.Database) db).getStore());
	}

	public static long getDocumentHandleRW(Document doc) throws NotesException {
		lotus.domino.local.Document d = (lotus.domino.local.Document) doc;
		return Handles.put(new NoteHandle(((lotus.domino.local.Database) d.getParentDatabase()).getStore(), d.getNote()));
	}

	public static ViewEntry getViewEntryByKeyWithOptions(View view, Vector<Object> keys, int options) throws NotesException {
		return ((lotus.domino.local.View) view).findByKey(keys, options);
	}

	/** Makes the database of a handle the session's current database, as an object of the given class (a Database subclass with a (Session, long) constructor). */
	public static Database setContextDatabaseContext2(Session session, long handle, Class<?> dbClass) throws NotesException {
		try {
			Constructor<?> c = dbClass.getDeclaredConstructor(lotus.domino.local.Session.class, long.class);
			c.setAccessible(true);
			lotus.domino.local.Database db = (lotus.domino.local.Database) c.newInstance(session, handle);
			((lotus.domino.local.Session) session).setCurrentDatabase(db);
			return db;
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof NotesException) {
				throw (NotesException) e.getCause();
			}
			throw new NotesException(4000, "Cannot create the context database: " + e.getCause(), e.getCause());
		} catch (Exception e) {
			throw new NotesException(4000, "Cannot create the context database: " + e, e);
		}
	}

	/** recycle() frees nothing in the stand-in, so no object needs protecting from it. */
	public static void setNoRecycle(Session session, Base object, boolean noRecycle) {
		// nothing to protect
	}
}
