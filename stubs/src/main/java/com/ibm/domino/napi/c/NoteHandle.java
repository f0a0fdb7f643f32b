// Stand-in for the document database API: native API, what a note handle stands for: a note of a database store.
package com.ibm.domino.napi.c;

import lotus.domino.local.DbStore;
import lotus.domino.local.Handles;
import lotus.domino.local.NoteData;

import com.ibm.domino.napi.NException;

public final class NoteHandle {
	public final DbStore store;
	public final NoteData note;

	public NoteHandle(DbStore store, NoteData note) {
		this.store = store;
		this.note = note;
	}

	public static NoteHandle get(long handle) throws NException {
		Object o = Handles.get(handle);
		if (!(o instanceof NoteHandle)) {
			throw new NException(549, "Invalid note handle " + handle);
		}
		return (NoteHandle) o;
	}

	public static DbStore store(long handle) throws NException {
		Object o = Handles.get(handle);
		if (!(o instanceof DbStore)) {
			throw new NException(549, "Invalid database handle " + handle);
		}
		return (DbStore) o;
	}
}
