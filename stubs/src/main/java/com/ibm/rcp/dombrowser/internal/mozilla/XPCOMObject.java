// Stand-in for the desktop client platform's embedded browser engine bridge (XPCOM): a Java object exposed as a native vtable; the address is a handle handed out by this class.
package com.ibm.rcp.dombrowser.internal.mozilla;

public class XPCOMObject {
	private static long nextAddress = 0x1000;
	private long address;

	public XPCOMObject(int[] argCounts) {
		synchronized (XPCOMObject.class) {
			address = nextAddress;
			nextAddress += 0x10;
		}
	}

	public long getAddress() {
		return address;
	}

	public void dispose() {
		address = 0;
	}

	public long method0(long[] args) { return XPCOM.NS_ERROR_NO_INTERFACE; }
	public long method1(long[] args) { return 0; }
	public long method2(long[] args) { return 0; }
	public long method3(long[] args) { return XPCOM.NS_ERROR_FAILURE; }
	public long method4(long[] args) { return XPCOM.NS_ERROR_FAILURE; }
}
