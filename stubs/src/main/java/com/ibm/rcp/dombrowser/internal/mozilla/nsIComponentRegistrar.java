// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): nsIComponentRegistrar wrapper.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class nsIComponentRegistrar extends nsISupports {
	public static final nsID NS_ICOMPONENTREGISTRAR_IID = new nsID("2417cbfe-65ad-48a6-b4b6-eb84db174392");

	public nsIComponentRegistrar(long address) {
		super(address);
	}

	public int RegisterFactory(nsID aClass, byte[] aClassName, byte[] aContractID, long aFactory) {
		return XPCOM.NS_ERROR_NOT_AVAILABLE;
	}
}
