// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIPrefService wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIPrefService extends nsISupports {
	public static final nsID NS_IPREFSERVICE_IID = new nsID("decb9cc7-c08f-4ea5-be91-a8fc637ce2d2");

	public nsIPrefService(long address) {
		super(address);
	}

	public int GetBranch(byte[] aPrefRoot, long[] result) {
		return unavailable(result);
	}
}
