// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsILoadGroup wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsILoadGroup extends nsISupports {
	public static final nsID NS_ILOADGROUP_IID = new nsID("3de0a31c-feaf-400f-9f1e-4ef71f8b20cc");

	public nsILoadGroup(long address) {
		super(address);
	}

	public int GetNotificationCallbacks(long[] result) {
		return unavailable(result);
	}
}
