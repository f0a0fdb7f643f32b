// Stand-in for the document database API: native API, per-thread setup, which the in-memory database does not need.
package com.ibm.domino.napi.c;

public class Global {
	private Global() {
	}

	public static void NotesInitThread() {
		// no native thread state
	}

	public static void NotesTermThread() {
		// no native thread state
	}
}
