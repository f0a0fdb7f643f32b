// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIComponentManager wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIComponentManager extends nsISupports {

	public nsIComponentManager(long address) {
		super(address);
	}

	public int CreateInstanceByContractID(byte[] aContractID, long aDelegate, nsID aIID, long[] result) {
		return unavailable(result);
	}
}
