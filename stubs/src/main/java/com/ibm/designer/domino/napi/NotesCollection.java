// Stand-in for the document database API: native API, the design collection of a database.
package com.ibm.designer.domino.napi;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.local.DbStore;
import lotus.domino.local.NoteData;

import com.ibm.designer.domino.napi.util.NotesIterator;

public class NotesCollection {
	private final DbStore store;

	NotesCollection(DbStore store) {
		this.store = store;
	}

	/** The entries after the first skip ones (the navigation and read mask only matter natively). */
	public NotesIterator readEntries(int navigation, int skip, int readMask) {
		List<Object> entries = new ArrayList<Object>();
		for (NoteData n : store.notes()) {
			if (n.noteClass != NoteData.CLASS_DOCUMENT && n.noteClass != NoteData.CLASS_ICON) {
				entries.add(new NotesCollectionEntry(n));
			}
		}
		return new NotesIterator(entries.subList(Math.min(skip, entries.size()), entries.size()).iterator());
	}

	public void recycle() {
		// nothing held
	}
}
