// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIServiceManager wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIServiceManager extends nsISupports {

	public nsIServiceManager(long address) {
		super(address);
	}

	public int GetServiceByContractID(byte[] aContractID, nsID aIID, long[] result) {
		return unavailable(result);
	}
}
