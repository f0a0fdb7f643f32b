// Stand-in for the document database API: a list of view entries in view order, with a cursor.
package lotus.domino.local;

import java.util.List;

public class ViewEntryCollection implements lotus.domino.ViewEntryCollection {
	private final List<ViewEntry> entries;
	private int current = -1;

	ViewEntryCollection(List<ViewEntry> entries) {
		this.entries = entries;
	}

	public int getCount() {
		return entries.size();
	}

	private ViewEntry at(int i) {
		if (i < 0 || i >= entries.size()) {
			current = i < 0 ? -1 : entries.size();
			return null;
		}
		current = i;
		return entries.get(i);
	}

	public lotus.domino.ViewEntry getFirstEntry() {
		return at(0);
	}

	public lotus.domino.ViewEntry getLastEntry() {
		return at(entries.size() - 1);
	}

	public lotus.domino.ViewEntry getNextEntry() {
		return at(current + 1);
	}

	public lotus.domino.ViewEntry getPrevEntry() {
		return at(current - 1);
	}

	/** The n-th entry, counted from 1. */
	public lotus.domino.ViewEntry getNthEntry(int n) {
		return at(n - 1);
	}

	public void recycle() {
		// nothing held
	}
}
