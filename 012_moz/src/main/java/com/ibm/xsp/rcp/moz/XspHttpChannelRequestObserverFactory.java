/*
 * Native nsIFactory that produces XspHttpChannelRequestObserver instances. The handler registers
 * it under the class ID and then creates observers through the contract ID. Like Factory, it
 * builds two vtables that share one reference count, but it holds no original object.
 * CreateInstance ignores aOuter and iid and returns a new observer's nsIObserver pointer holding
 * one reference.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.XPCOMObject;
import com.ibm.rcp.dombrowser.internal.mozilla.nsID;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIFactory;
import com.ibm.rcp.dombrowser.internal.mozilla.nsISupports;

public class XspHttpChannelRequestObserverFactory
{
	/**
	 * Contract ID that the handler passes to CreateInstanceByContractID.
	 */
	public static final String	NS_XSPHTTPCHANNELREQUESTOBSERVER_CONTRACTID = "@ibm.com/xsp/xsp-http-channel-request-observer;1";
	/**
	 * Class ID under which the handler registers this factory and requests instances.
	 */
	public static final nsID	NS_XSPHTTPCHANNELREQUESTOBSERVER_CID = new nsID("a2112d6a-0e28-421f-b46a-25c0b308cbd8");

	XPCOMObject		supports;
	XPCOMObject		factory;

	/**
	 * Shared by both vtables; reaching zero in Release disposes them.
	 */
	int				refCount = 0;

	public XspHttpChannelRequestObserverFactory() {
		createCOMInterfaces();
	}

	long AddRef() {
		refCount++;
		return refCount;
	}
	
	void createCOMInterfaces() {
		supports = new XPCOMObject(new int[] { 2, 0, 0 }) {
			@Override
			public long method0(long[] args) {
				return queryInterface(args[0], args[1]);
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

		// The three nsISupports slots, followed by CreateInstance (3 arguments) and LockFactory
		// (1).
		factory = new XPCOMObject(new int[] { 2, 0, 0, 3, 1 }) {
			@Override
			public long method0(long[] args) {
				return queryInterface(args[0], args[1]);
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

	void disposeCOMInterfaces() {
		if (supports != null) {
			supports.dispose();
			supports = null;
		}
		if (factory != null) {
			factory.dispose();
			factory = null;
		}
	}

	long getAddress() {
		return factory.getAddress();
	}

	/**
	 * Same IID matching as Factory.QueryInterface: nsISupports or nsIFactory get an 8-byte pointer
	 * and a reference, and anything else gets null.
	 */
	long queryInterface(long riid, long ppvObject) {
		if (0 == riid || 0 == ppvObject)
			return XPCOM.NS_ERROR_NO_INTERFACE;

		nsID	guid = new nsID();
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

	long Release() {
		refCount--;
		if (refCount == 0)
			disposeCOMInterfaces();
		return refCount;
	}
	
	/**
	 * Whatever iid is requested, an nsIObserver pointer is written as 8 bytes to result. The
	 * AddRef takes the new observer's count from 0 to 1, and that reference belongs to the caller.
	 */
	public long CreateInstance(long aOuter, long iid, long result) {
		XspHttpChannelRequestObserver	observer = new XspHttpChannelRequestObserver();
		
		observer.AddRef();
		XPCOM.memmove(result, new long[] { observer.getAddress() }, 8);
		
		return XPCOM.NS_OK;
	}
	
	public long LockFactory(long lock) {
		// nothing to do here
		return XPCOM.NS_OK;
	}
}
