// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIDOMWindow wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIDOMWindow extends nsISupports {
	public static final nsID NS_IDOMWINDOW_IID = new nsID("a6cf906b-15b3-11d2-932e-00805f8add32");

	public nsIDOMWindow(long address) {
		super(address);
	}

	public int GetParent(long[] aParent) {
		return unavailable(aParent);
	}
}
