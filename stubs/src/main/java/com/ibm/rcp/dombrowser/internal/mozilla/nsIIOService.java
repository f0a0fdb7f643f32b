// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIIOService wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIIOService extends nsISupports {
	public static final nsID NS_IIOSERVICE_IID = new nsID("bddeda3f-9020-4d12-8c70-984ee9f7935e");

	public nsIIOService(long address) {
		super(address);
	}

	public int SetOffline(int aOffline) {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}
}
