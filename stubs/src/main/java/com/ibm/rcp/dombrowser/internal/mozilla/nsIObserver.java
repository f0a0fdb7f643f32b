// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIObserver wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIObserver extends nsISupports {
	public static final nsID NS_IOBSERVER_IID = new nsID("db242e01-e4d9-11d2-9dde-000064657374");

	public nsIObserver(long address) {
		super(address);
	}

}
