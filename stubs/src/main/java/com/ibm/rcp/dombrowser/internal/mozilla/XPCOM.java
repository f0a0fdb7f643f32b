// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): status codes and native calls; no native engine is present, so the component and service managers are unavailable.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class XPCOM {
	public static final int NS_OK = 0;
	public static final int NS_ERROR_FAILURE = 0x80004005;
	public static final int NS_ERROR_NO_INTERFACE = 0x80004002;
	public static final int NS_ERROR_NOT_AVAILABLE = 0x80040111;

	public static final nsID NS_PROMPTSERVICE_CID = new nsID("a2112d6a-0e28-421f-b46a-25c0b308cbd0");

	public static int NS_GetComponentManager(long[] result) {
		result[0] = 0;
		return NS_ERROR_NOT_AVAILABLE;
	}

	public static int NS_GetServiceManager(long[] result) {
		result[0] = 0;
		return NS_ERROR_NOT_AVAILABLE;
	}

	/* Copies count bytes at a native address into the id; with no native memory the id is cleared. */
	public static void memmove(nsID dest, long src, int count) {
		dest.clear();
	}

	/* Writes the values to a native address; with no native memory nothing is written. */
	public static void memmove(long dest, long[] src, int count) {
	}

	public static void memmove(byte[] dest, long src, int count) {
	}

	/**
	 * Always 0, unlike C strlen, which counts bytes before NUL.
	 */
	public static int strlen(long address) {
		return 0;
	}
}
