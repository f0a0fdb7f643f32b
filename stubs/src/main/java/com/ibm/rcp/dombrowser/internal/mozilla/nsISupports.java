// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): base of the native interface wrappers; a zero address answers every call with a failure.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsISupports {
	public static final nsID NS_ISUPPORTS_IID = new nsID("00000000-0000-0000-c000-000000000046");

	protected long address;

	public nsISupports(long address) {
		this.address = address;
	}

	public long getAddress() {
		return address;
	}

	public int QueryInterface(nsID riid, long[] ppvObject) {
		ppvObject[0] = 0;
		return XPCOM.NS_ERROR_NO_INTERFACE;
	}

	/**
	 * Always 0, not XPCOM's new reference count.
	 */
	public int AddRef() {
		return 0;
	}

	public int Release() {
		return 0;
	}

	protected int unavailable(long[] result) {
		if (result != null && result.length > 0) {
			result[0] = 0;
		}
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}
}
