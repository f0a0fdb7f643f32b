// Stand-in for the desktop client platform: base of the embedded browser control; engine failures are reported on stderr since no native engine runs here.
package com.ibm.rcp.dombrowser.support;

import org.eclipse.swt.widgets.Composite;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;

public class NativeBrowser extends Composite {

	public NativeBrowser(Composite parent, int style) {
		super(parent, style);
	}

	public static void error(int code) {
		System.err.println("Embedded browser engine call failed: 0x" + Integer.toHexString(code));
	}

	/* Finds the browser control of a native window handle; no native windows exist here. */
	public static int getBrowser(int handle, Composite[] result) {
		result[0] = null;
		return XPCOM.NS_ERROR_FAILURE;
	}

	protected int overrideComponents() {
		return XPCOM.NS_OK;
	}
}
