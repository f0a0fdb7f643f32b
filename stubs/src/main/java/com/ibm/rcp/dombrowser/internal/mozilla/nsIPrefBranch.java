// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIPrefBranch wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIPrefBranch extends nsISupports {

	public nsIPrefBranch(long address) {
		super(address);
	}

	public int GetCharPref(byte[] aPrefName, long[] result) {
		return unavailable(result);
	}

	public int SetCharPref(byte[] aPrefName, byte[] aValue) {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}

	public int SetIntPref(byte[] aPrefName, int aValue) {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}

	public int SetBoolPref(byte[] aPrefName, int aValue) {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}
}
