/*
 * Provides the nsIFactory that creates XspHttpChannelRequestObserver instances. nsISupports and
 * nsIFactory vtables forward into this object, share one reference count and are disposed when it
 * returns to zero. CreateInstance builds a new observer, takes one reference on it, and writes the
 * address of its nsIObserver vtable into result.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.XPCOMObject;
import com.ibm.rcp.dombrowser.internal.mozilla.nsID;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIFactory;
import com.ibm.rcp.dombrowser.internal.mozilla.nsISupports;

public class XspHttpChannelRequestObserverFactory {
	
	/**
	 * Contract ID and class ID that identify this component in the XPCOM component registry.
	 */
	public static final String		NS_XSPHTTPCHANNELREQUESTOBSERVER_CONTRACTID = "@ibm.com/xsp/xsp-http-channel-request-observer;1";
	public static final nsID		NS_XSPHTTPCHANNELREQUESTOBSERVER_CID = new nsID("a2112d6a-0e28-421f-b46a-25c0b308cbd8");
	
	XPCOMObject 		supports;
	XPCOMObject			factory;	
	/**
	 * Starts at zero, and no method here takes a first reference on its own. The count therefore
	 * rests entirely on callers' AddRef and QueryInterface calls.
	 */
	int					refCount = 0;
	
	public XspHttpChannelRequestObserverFactory(){
		createCOMInterfaces();
	}
	
	
	int AddRef(){
		refCount++;		
		return refCount;		
	}
	
	
	void createCOMInterfaces(){
	
		supports = new XPCOMObject( new int[]{2,0,0} ) {
			public int method1( int[] aArgList ) {
				return queryInterface( aArgList[0], aArgList[1] );
			}
			public int method2(int[] aArgList ) {
				return AddRef();
			}
			public int method3(int[] aArgList ) {
				return Release();
			}		
		};
		

		factory = new XPCOMObject( new int[]{2,0,0,3,1} ) {
			public int method1( int[] aArgList ) {
				return queryInterface( aArgList[0], aArgList[1] );
			}
			public int method2(int[] aArgList ) {
				return AddRef();
			}
			public int method3(int[] aArgList ) {
				return Release();
			}
			public int method4(int[] aArgList ) {
				return CreateInstance( aArgList[0], aArgList[1], aArgList[2] );
			}
			public int method5(int[] aArgList ) {
				return LockFactory(aArgList[0]);
			}
		};
	}

		
	void disposeCOMInterfaces(){
		
		if (supports != null) {
			supports.dispose();
			supports = null;
		}
		
		if (factory != null) {
			factory.dispose();
			factory = null;
		}
	}

	
	long getAddress(){
		return factory.getAddress();		
	}

	
	int queryInterface(int riid, int ppvObject){
		
		if ((riid == 0) || (ppvObject == 0)) {
			return XPCOM.NS_ERROR_NO_INTERFACE;
		}
		nsID aIID = new nsID ();
		XPCOM.memmove (aIID, riid, 16);
		if (aIID.Equals( nsISupports.NS_ISUPPORTS_IID ) ) {
			XPCOM.memmove (ppvObject, new long[]{ supports.getAddress() }, 8);
			AddRef();
			return XPCOM.NS_OK;
		}

		if ( aIID.Equals( nsIFactory.NS_IFACTORY_IID ) ) {
			XPCOM.memmove (ppvObject, new long[]{ factory.getAddress() }, 8);
			AddRef();
			return XPCOM.NS_OK;
		}

		XPCOM.memmove(ppvObject, new long[1], 8);
		return XPCOM.NS_ERROR_NO_INTERFACE;
	}

	
	int Release(){
		
		refCount--;
		if( refCount ==  0 ) {
			disposeCOMInterfaces();
		}
		
		return refCount;
	}
		
	public int CreateInstance( int aOuter, int iid, int result ) {
		
		// The single reference taken here goes to the caller along with the address. When the
		// caller releases it to zero, the observer disposes its vtables.
		XspHttpChannelRequestObserver observer = new XspHttpChannelRequestObserver();
		observer.AddRef();
		XPCOM.memmove (result, new long[]{ observer.getAddress() }, 8);
		
		return XPCOM.NS_OK;
	}


	/**
	 * aLock has no effect, and locking always reports success.
	 */
	public int LockFactory( int aLock ) {
		return XPCOM.NS_OK;
	}	

}
