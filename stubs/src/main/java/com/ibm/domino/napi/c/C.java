// Stand-in for the document database API: native API, loading of the native library, which the in-memory database does not need.
package com.ibm.domino.napi.c;

public class C {
	private C() {
	}

	public static void initLibrary(String path) {
		// nothing native to load
	}

	/** True for a production build; this stand-in is one. */
	public static boolean getCCodeCompileVersion() {
		return true;
	}
}
