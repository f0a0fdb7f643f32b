// Stand-in for the document database API: native API, opening databases by path and finding them by replica id.
package com.ibm.domino.napi.c;

import lotus.domino.NotesException;
import lotus.domino.local.DbStore;
import lotus.domino.local.Handles;

import com.ibm.domino.napi.NException;

public class Nsf {
	private Nsf() {
	}

	/** Opens a database by path ("server!!path" or "path"); the handle stays valid while the program runs. */
	public static long NSFDbOpen(String path) throws NException {
		int bang = path.indexOf("!!");
		String p = bang >= 0 ? path.substring(bang + 2) : path;
		try {
			DbStore s = DbStore.open(p);
			if (s == null) {
				throw new NException(259, "File does not exist: " + path);
			}
			return Handles.put(s);
		} catch (NotesException e) {
			throw new NException(e, e.getMessage(), null);
		}
	}

	public static void NSFDbClose(long handle) {
		// the store stays open and shared
	}

	/** The path of the database with a replica id. */
	public static String NSFDbLocateByReplicatIDExtended(String replicaId, String server) throws NException {
		try {
			DbStore s = DbStore.findReplica(replicaId);
			if (s == null) {
				throw new NException(259, "No database with replica id " + replicaId);
			}
			return s.path;
		} catch (NotesException e) {
			throw new NException(e, e.getMessage(), null);
		}
	}
}
