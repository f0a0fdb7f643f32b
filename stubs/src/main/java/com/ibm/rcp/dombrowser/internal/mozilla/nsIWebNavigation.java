// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIWebNavigation wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIWebNavigation extends nsISupports {
	public static final nsID NS_IWEBNAVIGATION_IID = new nsID("f5d9e7b0-d930-11d3-b057-00a024ffc08c");

	public nsIWebNavigation(long address) {
		super(address);
	}

	public static final int LOAD_FLAGS_NONE = 0;
	public static final int LOAD_FLAGS_BYPASS_CACHE = 0x0100;

	public int Reload(int aReloadFlags) {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}
}
