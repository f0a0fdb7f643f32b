package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.XPCOMObject;
import com.ibm.rcp.dombrowser.internal.mozilla.nsID;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIFactory;
import com.ibm.rcp.dombrowser.internal.mozilla.nsISupports;

/**
 * define the factory for associating with the nsISupports class
 */
final class Factory {
	/**
	 * Class instantiated by CreateInstance; it must implement FactoryMember or no instance is
	 * produced.
	 */
	private Class clazz;
	private XPCOMObject supports; //used to call the nsISupports
	private XPCOMObject factory;

	//nsID: used to define a class interface identifier.
	//nsISupports : Every XPCOM interface inherits from nsISupports. It provides reference counting and interface query methods for runtime interface discovery.
	private nsISupports original;
	/**
	 * Counts XPCOM references to this factory; at zero both vtables and the wrapped original are
	 * released.
	 */
	private int refCount = 0;

	/**
	 * Constructor
	 * @param clazz the class
	 * @param original the nsISupports class
	 */
	Factory(Class clazz, nsISupports original) {
		//create the COMInterfaces: nsiSupports
		createCOMInterfaces();
		this.clazz = clazz;
		this.original = original;
	}

	int getAddress() {
		// return the factory's COMObject address.
		return factory.getAddress();
	}

	/**
	 * Increments the reference count.
	 */
	int AddRef() {
		refCount++;
		return refCount;
	}

	final int QueryInterface(int riid, int ppvObject) {
		// A null IID or output pointer cannot be answered, so no interface is written.
		if (riid == 0 || ppvObject == 0) {
			return XPCOM.NS_ERROR_NO_INTERFACE;
		}
		//nsID defines a class interface identifier.
		nsID guid = new nsID();
		
		//memmove(): Transfers size bytes from src to dest. 
		XPCOM.memmove(guid, riid, 16 );
		
		//nsISupports
		//the XPCOM interface iid -- with which it can call AddRef(), Release(), and QueryInterface();
		//XPCOM interface inherit from nsISupports
		if (guid.Equals(nsISupports.NS_ISUPPORTS_IID)) {
			// Writes a 4-byte pointer, so this code assumes 32-bit native addresses; AddRef
			// follows, as the out pointer now holds a reference.
			XPCOM.memmove(ppvObject, new int[] { supports.getAddress() }, 4);
			AddRef();
			return XPCOM.NS_OK;
		}
		
		
		if (guid.Equals(nsIFactory.NS_IFACTORY_IID)) {
			XPCOM.memmove(ppvObject, new int[] { factory.getAddress() }, 4);
			AddRef();
			return XPCOM.NS_OK;
		}
		// On an unknown IID the out pointer is zeroed, per XPCOM convention, before failing.
		XPCOM.memmove(ppvObject, new int[1], 4);
		return XPCOM.NS_ERROR_NO_INTERFACE;
	}

	/**
	 * 
	 * Decrements the reference count for the current object. If the reference count goes to zero, the object is destroyed.
	 */
	int Release() {
		refCount--;
		// Only an exact count of zero disposes; a further Release goes negative without disposing
		// twice.
		if (refCount == 0) {
			disposeCOMInterfaces();
		}
		return refCount;
	}

	private void disposeCOMInterfaces() {
		//dispose supports object
		if (supports != null) {
			supports.dispose();
		}
		supports = null;
		//dispose factory object
		if (factory != null) {
			factory.dispose();
		}
		factory = null;
		//call Release() to dispose the original
		if (original != null) {
			original.Release();
		}
		original = null;
	}

	/**
	 * instantiate the supports object and factory object and store them in the local variables: supports, factory
	 */
	private void createCOMInterfaces() {
		supports = new FactorySupports(this,
				new int[] { 2, 0, 0 }); // argument counts of the vtable methods
		// The vtable counts match nsIFactory: QueryInterface 2, AddRef 0, Release 0,
		// CreateInstance 3, LockFactory 1.
		factory = new FactoryClassFactory(this, new int[] { 2, 0, 0, 3, 1 });
	}

	/**
	 * Creates an instance of the member class and queries it for the requested interface.
	 */
	final int CreateInstance(int aOuter, int riid, int ppvObject) {
		if (riid == 0 || ppvObject == 0)
			return XPCOM.NS_ERROR_NO_INTERFACE;
		int rc = XPCOM.NS_OK;
		nsID guid = new nsID();
		XPCOM.memmove(guid, riid, 16);
		// The output is cleared first, so every failure path leaves a null pointer.
		XPCOM.memmove(ppvObject, new int[1], 4);
		try {
			//instantiate the clazz -- each specific class
			FactoryMember obj = (FactoryMember) clazz.newInstance();
			obj.setOriginal(original);
			obj.AddRef();
			// AddRef before the query keeps the object alive; Release afterward drops the
			// temporary hold, so only the reference handed out by the query remains.
			rc = obj.QueryInterface(riid, ppvObject);
			obj.Release();
		} catch (InstantiationException | IllegalAccessException | ClassCastException e) {
			// A class that cannot be instantiated or is not a FactoryMember is reported as a
			// missing interface.
			rc = XPCOM.NS_ERROR_NO_INTERFACE;
		}
		return rc;
	}

	/**
	 * Locking is ignored and always succeeds.
	 */
	final int LockFactory(int lock) {
		return XPCOM.NS_OK;
	}
}
