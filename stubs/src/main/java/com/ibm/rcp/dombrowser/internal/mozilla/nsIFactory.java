// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIFactory wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIFactory extends nsISupports {
	public static final nsID NS_IFACTORY_IID = new nsID("00000001-0000-0000-c000-000000000046");

	public nsIFactory(long address) {
		super(address);
	}

}
