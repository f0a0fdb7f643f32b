// Stand-in for the document database API: native API, the entries of a view read buffer, handed to an iterator.
package com.ibm.domino.napi.c.data;

import java.util.List;
import java.util.Vector;

import lotus.domino.local.Handles;

public class SummaryData {
	private SummaryData() {
	}

	public static class Entry {
		public String position;
		public String unid;
		public int noteId;
		public int indexSiblings;
		public int indexChildren;
		public int indexDescendants;
		public int indentLevels;
		public Vector<Object> values;
	}

	public interface EntryIterator {
		void entry(Entry entry);
	}

	/** Hands the entries of a read buffer (the locked handle ptr), from index skip, up to count, to the iterator. */
	public static void iterateEntries(EntryIterator it, int count, int readMask, long ptr, int skip) {
		List<?> entries = (List<?>) Handles.get(ptr);
		for (int i = skip; entries != null && i < entries.size() && i < skip + count; i++) {
			it.entry((Entry) entries.get(i));
		}
	}
}
