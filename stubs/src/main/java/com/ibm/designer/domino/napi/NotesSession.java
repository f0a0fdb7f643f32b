// Stand-in for the document database API: native API, a session that opens databases by path or handle.
package com.ibm.designer.domino.napi;

import lotus.domino.NotesException;
import lotus.domino.local.DbStore;
import lotus.domino.local.Handles;

public class NotesSession {
	public static void notesInitThread() throws NotesAPIException {
		// no native thread state
	}

	public static void notesTermThread() throws NotesAPIException {
		// no native thread state
	}

	/** A database by "server!!path" or "path"; opened by NotesDatabase.open(). */
	public NotesDatabase getDatabase(String path) {
		int bang = path.indexOf("!!");
		return bang >= 0 ? new NotesDatabase(path.substring(0, bang), path.substring(bang + 2)) : new NotesDatabase("", path);
	}

	public NotesDatabase getDatabase(String server, String path) {
		return new NotesDatabase(server == null ? "" : server, path);
	}

	public NotesDatabase getDatabaseByPath(String path) {
		return getDatabase(path);
	}

	/** The open database of a handle. */
	public NotesDatabase getDatabase(int handle) throws NotesAPIException {
		Object o = Handles.get(handle);
		if (!(o instanceof DbStore)) {
			throw new NotesAPIException("Invalid database handle " + handle, null);
		}
		return new NotesDatabase((DbStore) o);
	}

	public boolean databaseExists(String path) throws NotesAPIException {
		int bang = path.indexOf("!!");
		try {
			return DbStore.open(bang >= 0 ? path.substring(bang + 2) : path) != null;
		} catch (NotesException e) {
			throw new NotesAPIException(e.getMessage(), e);
		}
	}

	public String getEnvironmentString(String name) {
		return lotus.domino.local.Session.environment(name);
	}

	public void recycle() throws NotesAPIException {
		// nothing held
	}
}
