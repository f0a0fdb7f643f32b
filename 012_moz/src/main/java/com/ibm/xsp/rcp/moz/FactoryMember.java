/*
 * Base for the objects that Factory creates. setOriginal releases any previous shared object and
 * adds a reference to the new one, and disposeCOMInterfaces drops it. Subclasses supply the
 * reference-counting methods.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.nsISupports;

abstract class FactoryMember {

	protected nsISupports original;

	public void setOriginal(nsISupports original) {
		if (this.original != null)
			this.original.Release();
		this.original = original;
		if (this.original != null)
			this.original.AddRef();
	}

	protected void disposeCOMInterfaces() {
		if (original != null) {
			original.Release();
			original = null;
		}
	}

	public abstract int QueryInterface(long riid, long ppvObject);
	public abstract int AddRef();
	public abstract int Release();
}
