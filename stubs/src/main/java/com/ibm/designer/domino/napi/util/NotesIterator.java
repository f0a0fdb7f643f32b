// Stand-in for the document database API: native API, an iterator over collection entries.
package com.ibm.designer.domino.napi.util;

import java.util.Iterator;

public class NotesIterator {
	private final Iterator<?> it;

	public NotesIterator(Iterator<?> it) {
		this.it = it;
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public Object next() {
		return it.next();
	}

	public void recycle() {
		// nothing held
	}
}
