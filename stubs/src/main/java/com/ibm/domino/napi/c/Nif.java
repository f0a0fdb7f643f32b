// Stand-in for the document database API: native API, view collections: find, open, read entries, count documents.
package com.ibm.domino.napi.c;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;
import lotus.domino.local.Database;
import lotus.domino.local.DbStore;
import lotus.domino.local.Handles;
import lotus.domino.local.View;
import lotus.domino.local.ViewEntry;

import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.data.SummaryData;
import com.ibm.domino.napi.c.ref.DWORDRef;
import com.ibm.domino.napi.c.ref.WORDRef;
import com.ibm.domino.napi.c.struct.COLLECTIONPOSITION;

/** A view id here is the view's place in database.properties plus one; 0 means no such view. */
public class Nif {
	private static final int NAVIGATE_NEXT = 1;
	private static final int NAVIGATE_NEXT_TOP = 41;
	private static final int NAVIGATE_MAXLEVEL = 0x0200;

	private Nif() {
	}

	public static int NIFFindView(long hDb, String name) throws NException {
		List<DbStore.ViewDesign> views = NoteHandle.store(hDb).views;
		for (int i = 0; i < views.size(); i++) {
			for (String n : views.get(i).names) {
				if (n.trim().equalsIgnoreCase(name.trim())) {
					return i + 1;
				}
			}
		}
		return 0;
	}

	public static long NIFOpenCollection(long hViewDb, long hDataDb, int viewId, short flags, long hUnreadList,
			Object collectionHandle, Object noteHandle, Object viewUnid, Object collapsedList) throws NException {
		DbStore s = NoteHandle.store(hViewDb);
		if (viewId < 1 || viewId > s.views.size()) {
			throw new NException(1028, "No view with id " + viewId);
		}
		try {
			// Only the view database handle is used: the data database handle, the flags and the
			// other arguments are ignored, unlike the C API, where the data database is the one
			// that holds the documents.
			return Handles.put(new Database(null, hViewDb).getView(s.views.get(viewId - 1).names[0]));
		} catch (NotesException e) {
			throw new NException(e, e.getMessage(), null);
		}
	}

	public static void NIFCloseCollection(long hColl) {
		Handles.free(hColl);
	}

	private static View view(long hColl) throws NException {
		Object o = Handles.get(hColl);
		if (!(o instanceof View)) {
			throw new NException(549, "Invalid collection handle " + hColl);
		}
		return (View) o;
	}

	public static int NIFGetCollectionDocCountLW(long hColl) throws NException {
		try {
			List<ViewEntry> docs = new ArrayList<ViewEntry>();
			view(hColl).root().documents(docs);
			return docs.size();
		} catch (NotesException e) {
			throw new NException(e, e.getMessage(), null);
		}
	}

	/**
	 * Skips skipCount entries from the position, then reads up to count entries from there (the
	 * landing entry first) into a buffer whose handle is returned (0 when nothing was read); the
	 * position ends on the last entry read. Navigation: 1 every entry in order (0x0200: up to the
	 * position's level limit), 41 the top-level entries.
	 */
	public static long NIFReadEntries(long hColl, COLLECTIONPOSITION pos, short skipNavigator, int skipCount,
			short returnNavigator, int count, int readMask, Object unused, DWORDRef numSkipped, DWORDRef notesFound,
			WORDRef signalFlags) throws NException {
		// Entries are both skipped and read in the skip navigator's order, and returnNavigator and
		// readMask are ignored, whereas the C API reads with the return navigator and returns only
		// the data the mask asks for.
		List<ViewEntry> order = new ArrayList<ViewEntry>();
		try {
			ViewEntry root = view(hColl).root();
			int nav = skipNavigator & 0xFF;
			if (nav == NAVIGATE_NEXT_TOP) {
				order.addAll(root.children());
			} else if (nav == NAVIGATE_NEXT) {
				List<ViewEntry> all = new ArrayList<ViewEntry>();
				root.all(all);
				for (ViewEntry e : all) {
					if ((skipNavigator & NAVIGATE_MAXLEVEL) == 0 || e.getIndentLevel() <= pos.maxLevel) {
						order.add(e);
					}
				}
			} else {
				throw new NException(1028, "View navigation " + skipNavigator + " is not supported by the database stand-in");
			}
		} catch (NotesException e) {
			throw new NException(e, e.getMessage(), null);
		}
		int start = pos.current == null ? -1 : order.indexOf(pos.current);
		int skipped = Math.max(0, Math.min(skipCount, order.size() - 1 - start));
		if (numSkipped != null) {
			numSkipped.value = skipped;
		}
		if (signalFlags != null) {
			// Always 0 in this stub; the C API sets flags here, such as more-to-do when entries
			// remain beyond those returned.
			signalFlags.value = 0;
		}
		if (notesFound != null) {
			notesFound.value = 0;
		}
		int at = start + skipped;
		if (skipped < skipCount || at < 0) {
			return 0;
		}
		pos.current = order.get(at);
		List<SummaryData.Entry> read = new ArrayList<SummaryData.Entry>();
		for (int i = at; i < order.size() && read.size() < count; i++) {
			read.add(summary(order.get(i)));
			pos.current = order.get(i);
		}
		if (notesFound != null) {
			notesFound.value = read.size();
		}
		return read.isEmpty() ? 0 : Handles.put(read);
	}

	private static SummaryData.Entry summary(ViewEntry e) {
		SummaryData.Entry s = new SummaryData.Entry();
		s.position = e.getPosition('.');
		s.unid = e.getUniversalID();
		s.noteId = e.getNativeNoteID();
		s.indexSiblings = e.getSiblingCount();
		s.indexChildren = e.getChildCount();
		s.indexDescendants = e.getDescendantCount();
		s.indentLevels = e.getIndentLevel();
		s.values = new Vector<Object>();
		for (Object v : e.getColumnValues()) {
			s.values.add(v instanceof lotus.domino.local.DateTime ? new Date(((lotus.domino.local.DateTime) v).getMillis()) : v);
		}
		return s;
	}
}
