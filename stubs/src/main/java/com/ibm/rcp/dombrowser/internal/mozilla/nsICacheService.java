// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsICacheService wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsICacheService extends nsISupports {
	public static final nsID NS_ICACHESERVICE_IID = new nsID("98dd0187-aad4-4cab-82c5-1adddef3629d");

	public nsICacheService(long address) {
		super(address);
	}

	public int EvictEntries(int storagePolicy) {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}
}
