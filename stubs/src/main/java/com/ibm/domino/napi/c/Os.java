// Stand-in for the document database API: native API, environment variables (notes.ini) and memory handles.
package com.ibm.domino.napi.c;

import lotus.domino.local.Handles;

import com.ibm.domino.napi.NException;

public class Os {
	private Os() {
	}

	public static String OSGetEnvironmentString(String name) throws NException {
		return lotus.domino.local.Session.environment(name);
	}

	public static int OSGetEnvironmentInt(String name) throws NException {
		return (int) OSGetEnvironmentLong(name);
	}

	public static long OSGetEnvironmentLong(String name) throws NException {
		String v = OSGetEnvironmentString(name);
		try {
			return v.length() == 0 ? 0 : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The memory of a handle is the object behind it: the "pointer" is the handle itself. */
	public static long OSLockObject(long handle) {
		return handle;
	}

	public static void OSUnlockObject(long handle) {
		// nothing locked
	}

	public static void OSMemFree(long handle) throws NException {
		Handles.free(handle);
	}
}
