// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsICookieManager wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsICookieManager extends nsISupports {
	public static final nsID NS_ICOOKIEMANAGER_IID = new nsID("aaab6710-0f2c-11d5-a53b-0010a401eb10");

	public nsICookieManager(long address) {
		super(address);
	}

	public int RemoveAll() {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}
}
