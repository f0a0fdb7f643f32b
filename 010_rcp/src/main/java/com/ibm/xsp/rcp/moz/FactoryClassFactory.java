/*
 * Exposes the owning Factory as an XPCOM nsIFactory object, with vtable slots 0–4 forwarding
 * native arguments to its QueryInterface, AddRef, Release, CreateInstance and LockFactory.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOMObject;

class FactoryClassFactory extends XPCOMObject {
	final Factory owner;
	
	FactoryClassFactory(Factory factory, int[] vtbl) {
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
	
	public int method3(int[] args) {
		return owner.CreateInstance(args[0], args[1], args[2]);
	}
	
	public int method4(int[] args) {
		return owner.LockFactory(args[0]);
	}
}
