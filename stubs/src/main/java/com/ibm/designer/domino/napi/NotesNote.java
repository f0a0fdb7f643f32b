// Stand-in for the document database API: native API, a note opened through the design-level API.
package com.ibm.designer.domino.napi;

import lotus.domino.local.DbStore;
import lotus.domino.local.Handles;
import lotus.domino.local.NoteData;

import com.ibm.domino.napi.c.NoteHandle;

public class NotesNote {
	private final DbStore store;
	final NoteData note;
	private long handle;

	NotesNote(DbStore store, NoteData note) {
		this.store = store;
		this.note = note;
	}

	/** A note handle for the native calls (NsfNote, Ces). */
	public int getHandle() {
		if (handle == 0) {
			handle = Handles.put(new NoteHandle(store, note));
		}
		return (int) handle;
	}

	public int getNoteId() {
		return note.noteId;
	}

	public String getItemValueAsString(String name) throws NotesAPIException {
		return note.text(name);
	}

	public void recycle() throws NotesAPIException {
		if (handle != 0) {
			Handles.free(handle);
			handle = 0;
		}
	}
}
