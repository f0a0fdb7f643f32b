// Stand-in for the document database API: native API, a position in a view collection, with a level limit.
package com.ibm.domino.napi.c.struct;

public class COLLECTIONPOSITION {
	/** The entry the position is on (a view entry of the stand-in); null before the first. */
	public Object current;
	public int maxLevel = 31;

	public void setMaxLevel(byte level) {
		this.maxLevel = level;
	}

	public void free() {
		current = null;
	}
}
