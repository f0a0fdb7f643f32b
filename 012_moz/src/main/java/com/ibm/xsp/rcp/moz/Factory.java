/*
 * Exposes a Java class to XPCOM as a native factory object. Two native vtables, supports and
 * factory, route nsISupports and nsIFactory calls back into this instance's Java methods.
 * CreateInstance builds the configured class by reflection, passes it the shared original object,
 * and asks it for the requested interface. Both vtables share one reference count. When that count
 * returns to zero, the native objects are disposed and the original is released, so getAddress
 * must not be called after the last Release.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.XPCOMObject;
import com.ibm.rcp.dombrowser.internal.mozilla.nsID;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIFactory;
import com.ibm.rcp.dombrowser.internal.mozilla.nsISupports;

final class Factory {
	/**
	 * Must name a FactoryMember subclass with an accessible no-argument constructor; otherwise
	 * CreateInstance answers NS_ERROR_NO_INTERFACE.
	 */
	private Class clazz;
	private XPCOMObject supports, factory;
	private nsISupports original;
	/**
	 * Starts at zero, so the first AddRef or successful QueryInterface from native code brings it
	 * to 1.
	 */
	private int refCount = 0;

	Factory(Class clazz, nsISupports original) {
		createCOMInterfaces();
		this.clazz = clazz;
		this.original = original;
	}

	long getAddress() {
		return factory.getAddress();
	}

	int AddRef() {
		refCount++;
		return refCount;
	}

	/**
	 * Copies the 16-byte IID from riid and compares it with the two supported IIDs. On a match it
	 * writes one 8-byte pointer to ppvObject and adds a reference. Any other IID gets a null
	 * pointer and NS_ERROR_NO_INTERFACE.
	 */
	final int QueryInterface(long riid, long ppvObject) {
		if (riid == 0 || ppvObject == 0)
			return XPCOM.NS_ERROR_NO_INTERFACE;
		nsID guid = new nsID();
		XPCOM.memmove(guid, riid, 16); /* Copy 16 bytes to guid (the iid) */
		if (guid.Equals(nsISupports.NS_ISUPPORTS_IID)) {
			XPCOM.memmove(ppvObject, new long[] { supports.getAddress() }, 8);
			AddRef();
			return XPCOM.NS_OK;
		}
		if (guid.Equals(nsIFactory.NS_IFACTORY_IID)) {
			XPCOM.memmove(ppvObject, new long[] { factory.getAddress() }, 8);
			AddRef();
			return XPCOM.NS_OK;
		}
		/* Unknown interface */
		XPCOM.memmove(ppvObject, new long[1], 8);
		return XPCOM.NS_ERROR_NO_INTERFACE;
	}

	int Release() {
		refCount--;
		if (refCount == 0)
			disposeCOMInterfaces();
		return refCount;
	}

	/**
	 * The null checks let this run more than once. The original was not AddRef'd in the
	 * constructor, so the caller's reference passes to this factory and is dropped here.
	 */
	private void disposeCOMInterfaces() {
		if (supports != null) {
			supports.dispose();
			supports = null;
		}
		if (factory != null) {
			factory.dispose();
			factory = null;
		}
		if (original != null) {
			original.Release();
			original = null;
		}
	}

	private void createCOMInterfaces() {
		// Each entry is the argument count of the vtable slot with the same index: QueryInterface
		// takes 2, and AddRef and Release take 0.
		supports = new XPCOMObject(new int[] { 2, 0, 0 }) {
			@Override
			public long method0(long[] args) {
				return QueryInterface(args[0], args[1]);
			}

			@Override
			public long method1(long[] args) {
				return AddRef();
			}

			@Override
			public long method2(long[] args) {
				return Release();
			}
		};

		// The same three nsISupports slots, followed by CreateInstance (3 arguments) and
		// LockFactory (1).
		factory = new XPCOMObject(new int[] { 2, 0, 0, 3, 1 }) {
			@Override
			public long method0(long[] args) {
				return QueryInterface(args[0], args[1]);
			}

			@Override
			public long method1(long[] args) {
				return AddRef();
			}

			@Override
			public long method2(long[] args) {
				return Release();
			}
			
			@Override
			public long method3(long[] args) {
				return CreateInstance(args[0], args[1], args[2]);
			}
			
			@Override
			public long method4(long[] args) {
				return LockFactory(args[0]);
			}
		};
	}
	
	/**
	 * aOuter is not used. The AddRef, QueryInterface, Release sequence keeps the new object alive
	 * while it is queried, and it leaves the caller holding only the reference that QueryInterface
	 * added.
	 */
	final int CreateInstance(long aOuter, long riid, long ppvObject) {
		
		if (riid == 0 || ppvObject == 0)
			return XPCOM.NS_ERROR_NO_INTERFACE;
		
		int rc = XPCOM.NS_OK;
		nsID guid = new nsID();
		FactoryMember obj;
		
		XPCOM.memmove(guid, riid, 16); /* Copy 16 bytes to guid (the iid) */
		
		XPCOM.memmove(ppvObject, new long[1], 4);
				
		try {
			obj = (FactoryMember) clazz.newInstance();
			obj.setOriginal(original);
			obj.AddRef();
			rc = obj.QueryInterface(riid, ppvObject);
			obj.Release();
		}
		catch (InstantiationException e) {
			rc = XPCOM.NS_ERROR_NO_INTERFACE;
		}
		catch (IllegalAccessException e) {
			rc = XPCOM.NS_ERROR_NO_INTERFACE;
		}
		catch (ClassCastException e) {
			rc = XPCOM.NS_ERROR_NO_INTERFACE;
		}
				
		return rc;
	}
	
	/**
	 * Accepts any lock value and keeps no lock state.
	 */
	final int LockFactory(long lock) {
		
		return XPCOM.NS_OK;
		
	}
}
