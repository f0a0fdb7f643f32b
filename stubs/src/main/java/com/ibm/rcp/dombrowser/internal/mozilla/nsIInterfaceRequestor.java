// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIInterfaceRequestor wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIInterfaceRequestor extends nsISupports {
	public static final nsID NS_IINTERFACEREQUESTOR_IID = new nsID("033a1470-8b2a-11d3-af88-00a024ffc08c");

	public nsIInterfaceRequestor(long address) {
		super(address);
	}

	public int GetInterface(nsID uuid, long[] result) {
		return unavailable(result);
	}
}
