// Stand-in for the document database API: native API, notes opened by handle: text items, create, update, signature.
package com.ibm.domino.napi.c;

import lotus.domino.NotesException;
import lotus.domino.local.DbStore;
import lotus.domino.local.Handles;
import lotus.domino.local.Name;
import lotus.domino.local.NoteData;

import com.ibm.domino.napi.NException;

public class NsfNote {
	private NsfNote() {
	}

	/** Opens a copy of a note; an id 0xFFFF00nn opens the first note of class nn (e.g. the icon note). */
	public static long NSFNoteOpenNC(long hDb, int noteId, int flags) throws NException {
		DbStore s = NoteHandle.store(hDb);
		NoteData n = (noteId & 0xFFFF0000) == 0xFFFF0000 ? s.firstOfClass(noteId & 0xFFFF) : s.byId(noteId);
		if (n == null) {
			throw new NException(578, "Note " + Integer.toHexString(noteId) + " not found");
		}
		return Handles.put(new NoteHandle(s, n.copy()));
	}

	public static long NSFOpenNoteByUnidNC(long hDb, String unid, int flags) throws NException {
		DbStore s = NoteHandle.store(hDb);
		NoteData n = s.byUnid(unid);
		if (n == null) {
			throw new NException(578, "Note " + unid + " not found");
		}
		return Handles.put(new NoteHandle(s, n.copy()));
	}

	public static long NSFNoteCreate(long hDb) throws NException {
		NoteData n = new NoteData();
		n.unid = java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
		return Handles.put(new NoteHandle(NoteHandle.store(hDb), n));
	}

	public static void NSFNoteClose(long hNote) throws NException {
		Handles.free(hNote);
	}

	public static String NSFItemGetText(long hNote, String item) throws NException {
		return NoteHandle.get(hNote).note.text(item);
	}

	public static void NSFItemSetText(long hNote, String item, String value) throws NException {
		NoteData n = NoteHandle.get(hNote).note;
		n.remove(item);
		NoteData.ItemData i = new NoteData.ItemData(item, lotus.domino.Item.TEXT);
		i.values.add(value);
		n.items.add(i);
	}

	/**
	 * The update flags are ignored in this stub, while the C API's NSFNoteUpdateExtended takes
	 * them as options for the update.
	 */
	public static void NSFNoteUpdateExtended(long hNote, int flags) throws NException {
		NoteHandle h = NoteHandle.get(hNote);
		try {
			h.store.save(h.note);
		} catch (NotesException e) {
			throw new NException(e, e.getMessage(), null);
		}
	}

	public static String NSFNoteGetInfoUNID(long hNote) throws NException {
		return NoteHandle.get(hNote).note.unid;
	}

	/**
	 * Notes here carry no cryptographic signature: a note counts as signed by the user who last
	 * saved it (the last $UpdatedBy name), and fails the check for anybody else.
	 */
	public static void NSFNoteCheckSignature(long hNote, String signerName) throws NException {
		NoteData.ItemData by = NoteHandle.get(hNote).note.get("$UpdatedBy");
		if (by == null || by.values.isEmpty()) {
			throw new NException(4175, "The note is not signed");
		}
		if (signerName == null || !new Name(String.valueOf(by.values.lastElement())).matches(signerName)) {
			throw new NException(4176, "The note is signed by " + by.values.lastElement() + ", not by " + signerName);
		}
	}
}
