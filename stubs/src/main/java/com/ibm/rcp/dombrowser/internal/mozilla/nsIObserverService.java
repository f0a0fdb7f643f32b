// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIObserverService wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIObserverService extends nsISupports {
	public static final nsID NS_IOBSERVERSERVICE_IID = new nsID("d07f5192-e3d1-11d2-8acd-00105a1b8860");

	public nsIObserverService(long address) {
		super(address);
	}

	public int AddObserver(long anObserver, byte[] aTopic, int ownsWeak) {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}

	public int RemoveObserver(long anObserver, byte[] aTopic) {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}
}
