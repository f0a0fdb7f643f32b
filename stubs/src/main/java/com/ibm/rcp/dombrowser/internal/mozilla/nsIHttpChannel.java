// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIHttpChannel wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIHttpChannel extends nsISupports {
	public static final nsID NS_IHTTPCHANNEL_IID = new nsID("9277fe09-f0cc-4cd9-bbce-581dd94b0260");

	public nsIHttpChannel(long address) {
		super(address);
	}

	public int GetNotificationCallbacks(long[] result) {
		return unavailable(result);
	}

	public int GetLoadGroup(long[] result) {
		return unavailable(result);
	}

	public int SetRequestHeader(long aHeader, long aValue, int aMerge) {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}
}
