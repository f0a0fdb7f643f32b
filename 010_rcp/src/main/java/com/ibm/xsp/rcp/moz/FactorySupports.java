/*
 * Exposes the owning Factory as a plain nsISupports object, with slots 0–2 forwarding to the same
 * QueryInterface, AddRef and Release, so both objects share one reference count.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOMObject;

class FactorySupports extends XPCOMObject {
	final Factory owner;
	
	FactorySupports(Factory factory, int[] vtbl) {
		super(vtbl);
		this.owner = factory;
	}

	public int method0(int[] args) {
		return owner.QueryInterface(args[0], args[1]);
	}
	public int method1(int[] args) {
		return owner.AddRef();
	}
	public int method2(int[] args) {
		return owner.Release();
	}
}
