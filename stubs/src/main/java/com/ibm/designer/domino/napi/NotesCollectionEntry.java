// Stand-in for the document database API: native API, an entry of the design collection: the summary items of a design note.
package com.ibm.designer.domino.napi;

import lotus.domino.local.NoteData;

public class NotesCollectionEntry {
	private final NoteData note;

	NotesCollectionEntry(NoteData note) {
		this.note = note;
	}

	public int getNoteID() {
		return note.noteId;
	}

	/**
	 * A summary item as text. The collection also derives $Modified (seconds since 1970) and
	 * $FileSize (bytes of $FileData) for notes that do not hold them.
	 */
	public String getItemValueAsString(String name) throws NotesAPIException {
		if (note.get(name) == null) {
			if (name.equalsIgnoreCase("$Modified")) {
				return Long.toString(note.modified / 1000);
			}
			if (name.equalsIgnoreCase("$FileSize") && note.get("$FileData") != null && note.get("$FileData").data != null) {
				return Integer.toString(note.get("$FileData").data.length);
			}
		}
		return note.text(name);
	}

	public void recycle() {
		// nothing held
	}
}
