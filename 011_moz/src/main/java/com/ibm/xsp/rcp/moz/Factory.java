/*
 * Implements a native XPCOM factory in Java. Two XPCOMObject vtables, one for nsISupports and one
 * for nsIFactory, forward native calls into this class and share one reference count.
 * CreateInstance makes a new instance of the given class, hands it the wrapped nsISupports, and
 * returns the interface the caller asked for. When the count falls back to zero, both vtables are
 * disposed and the wrapped nsISupports is released.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.XPCOMObject;
import com.ibm.rcp.dombrowser.internal.mozilla.nsID;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIFactory;
import com.ibm.rcp.dombrowser.internal.mozilla.nsISupports;

final class Factory {
	
	/**
	 * A new object is made through its no-argument constructor on each CreateInstance call, and
	 * the result must be a FactoryMember or the call fails.
	 */
	private Class clazz;
	
	private XPCOMObject 		supports;
	private XPCOMObject			factory;
	
	private nsISupports			original;
	/**
	 * Starts at zero because the constructor takes no reference, so AddRef or QueryInterface must
	 * come before the first Release.
	 */
	private int					refCount = 0;
	
	
	Factory( Class clazz, nsISupports original ) {
		
		createCOMInterfaces();
		
		this.clazz = clazz;
		this.original = original;		
	}
	
	
	long getAddress(){
		return factory.getAddress();		
	}
	
	int AddRef(){
		refCount++;		
		return refCount;		
	}
	
	
	private void createCOMInterfaces(){
	
		// Each int is the argument count of one vtable slot, in order: QueryInterface takes two,
		// and AddRef and Release take none.
		supports = new XPCOMObject( new int[]{2,0,0} ) {
			public int method1( int[] aArgList ) {
				return QueryInterface( aArgList[0], aArgList[1] );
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
				return QueryInterface( aArgList[0], aArgList[1] );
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
	
	
	
	private void disposeCOMInterfaces(){
		
		if (supports != null) {
			supports.dispose();
			supports = null;
		}
		
		if (factory != null) {
			factory.dispose();
			factory = null;
		}
				
		if( original != null ) {
			original.Release();
			original = null;
		}
	}
	
	
	
	final int QueryInterface( int riid, int ppvObject ){
		
		if ((riid == 0) || (ppvObject == 0)) {
			return XPCOM.NS_ERROR_NO_INTERFACE;
		}
		nsID aIID = new nsID ();
		// Copies the 16-byte interface ID out of native memory so it can be compared. A match
		// writes the 8-byte vtable address into ppvObject and counts a new reference.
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
	

	final int CreateInstance( int aOuter, int iid, int result ) {

		
		if ((iid == 0) || (result == 0)) {
			return XPCOM.NS_ERROR_NO_INTERFACE;
		}
			
		nsID DefaultIID = new nsID ();
		XPCOM.memmove (DefaultIID, iid, 16);
		
		// Ensure result is initialized
		XPCOM.memmove(result, new int[1], 4);

		int rc;
		try {
			// Instantiation, access and cast failures all become NS_ERROR_NO_INTERFACE. The
			// pointer the caller receives is whatever member.QueryInterface writes into result.
			FactoryMember member = (FactoryMember)clazz.newInstance();
			member.setOriginal( original );
			member.AddRef();
			rc = member.QueryInterface( iid, result );
			member.Release();
			
		}catch( InstantiationException e1 ){
			rc = XPCOM.NS_ERROR_NO_INTERFACE;
			
		}catch( IllegalAccessException e2 ){
			rc = XPCOM.NS_ERROR_NO_INTERFACE;
			
		}catch( ClassCastException e3 ) {
			rc = XPCOM.NS_ERROR_NO_INTERFACE;
		}
			
		return rc;
	}


	/**
	 * aLock has no effect, and the call always reports success.
	 */
	final int LockFactory( int aLock ) {
		return XPCOM.NS_OK;
	}
	
}
