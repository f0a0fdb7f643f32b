// Stand-in for the document database API: native API, a database opened by path: its notes, special notes and design collection.
package com.ibm.designer.domino.napi;

import lotus.domino.NotesException;
import lotus.domino.local.DbStore;
import lotus.domino.local.Handles;
import lotus.domino.local.NoteData;

public class NotesDatabase {
	private final String server;
	private final String path;
	private DbStore store;

	NotesDatabase(String server, String path) {
		this.server = server;
		this.path = path;
	}

	NotesDatabase(DbStore store) {
		this.server = "";
		this.path = store.path;
		this.store = store;
	}

	public void open() throws NotesAPIException {
		if (store == null) {
			try {
				store = DbStore.open(path);
			} catch (NotesException e) {
				throw new NotesAPIException(e.getMessage(), e);
			}
			if (store == null) {
				throw new NotesAPIException("File does not exist: " + path, null);
			}
		}
	}

	/** The open flags only matter to a native database. */
	public void open(long flags, long flags2) throws NotesAPIException {
		open();
	}

	DbStore store() throws NotesAPIException {
		if (store == null) {
			throw new NotesAPIException("Database " + path + " is not open", null);
		}
		return store;
	}

	public boolean isRemote() {
		return server.length() > 0;
	}

	/** The handle of the open database, 0 when it is not open. */
	public long getHandle() {
		return store == null ? 0 : Handles.put(store);
	}

	public String getDatabasePath() {
		return server.length() > 0 ? server + "!!" + path : path;
	}

	/** When the design last changed, in milliseconds. */
	public long getLastNonDataModificationDate() throws NotesAPIException {
		return store().nonDataModified;
	}

	public int getSpecialNoteID(int index) throws NotesAPIException {
		return store().specialId(index);
	}

	/** The note id of a form by one of its names, 0 when there is none. */
	public int findForm(String name) throws NotesAPIException {
		for (NoteData n : store().notes()) {
			if (n.noteClass == NoteData.CLASS_FORM && n.hasTitle(name)) {
				return n.noteId;
			}
		}
		return 0;
	}

	public NotesNote openNote(int noteId, int flags) throws NotesAPIException {
		NoteData n = store().byId(noteId);
		if (n == null) {
			throw new NotesAPIException("Note " + Integer.toHexString(noteId) + " not found in " + path, null);
		}
		return new NotesNote(store, n.copy());
	}

	/** Opens the design collection (0xFFFF0020): all design notes. */
	public NotesCollection openCollection(int noteId, int flags) throws NotesAPIException {
		// This stub opens only the design collection and throws for any other note id, unlike the
		// native API, which opens any view by its note id.
		if (noteId != (0xFFFF0000 | NoteData.CLASS_DESIGN)) {
			throw new NotesAPIException("Only the design collection can be opened here, not " + Integer.toHexString(noteId), null);
		}
		return new NotesCollection(store());
	}

	public void recycle() throws NotesAPIException {
		// nothing held
	}
}
