// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIWebBrowser wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIWebBrowser extends nsISupports {

	public nsIWebBrowser(long address) {
		super(address);
	}

	public int GetContentDOMWindow(long[] result) {
		return unavailable(result);
	}
}
