/*
 * Acts as a native XPCOM observer that tags outgoing HTTP requests with the session of the browser
 * that sent them. Two vtables, nsISupports and nsIObserver, forward native calls into this object
 * and share one reference count; Release disposes both when the count reaches zero. For each
 * notification, Observe casts the subject to an HTTP channel. It finds the DOM window through the
 * channel's notification callbacks or, failing that, through its load group's callbacks. It then
 * looks up the browser wrapper for that window and sets an X_SID header holding the encoded
 * session and conversation IDs.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.XPCOMObject;
import com.ibm.rcp.dombrowser.internal.mozilla.nsEmbedCString;
import com.ibm.rcp.dombrowser.internal.mozilla.nsID;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIDOMWindow;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIHttpChannel;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIInterfaceRequestor;
import com.ibm.rcp.dombrowser.internal.mozilla.nsILoadGroup;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIObserver;
import com.ibm.rcp.dombrowser.internal.mozilla.nsISupports;
import com.ibm.rcp.dombrowser.support.NativeBrowser;
import com.ibm.xsp.rcp.XspBrowserWrapper;
import com.ibm.xsp.rcp.util.RcpUtil;

public class XspHttpChannelRequestObserver {

	XPCOMObject _supports;
	XPCOMObject _observer;
	/**
	 * Starts at zero; XspHttpChannelRequestObserverFactory takes the first reference before it
	 * hands out the observer's address.
	 */
	int			_refCount = 0;


	public XspHttpChannelRequestObserver(){
		createCOMInterfaces();
	}


	int AddRef(){
		_refCount++;
		return _refCount;
	}


	void createCOMInterfaces(){
		_supports = new XPCOMObject( new int[]{2,0,0} ) {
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


		// After the three nsISupports slots, nsIObserver adds a fourth slot, Observe, which takes
		// three arguments.
		_observer = new XPCOMObject( new int[]{2,0,0,3} ) {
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
				return Observe(aArgList[0], aArgList[1], aArgList[2]);
			}
		};

	}

	void disposeCOMInterfaces(){
		if (_supports != null) {
			_supports.dispose();
			_supports = null;
		}

		if (_observer != null) {
			_observer.dispose();
			_observer = null;
		}
	}


	
	
	long getAddress(){
		return _observer.getAddress();
	}

	
	/**
	 * Answers nsISupports and nsIObserver, and each match adds a reference. Any other ID gets a
	 * null pointer written to ppvObject and NS_ERROR_NO_INTERFACE returned.
	 */
	int queryInterface( int riid, int ppvObject  ){

		if ((riid == 0) || (ppvObject == 0)) {
			return XPCOM.NS_ERROR_NO_INTERFACE;
		}
		nsID aIID = new nsID ();
		XPCOM.memmove (aIID, riid, 16);
		if (aIID.Equals( nsISupports.NS_ISUPPORTS_IID ) ) {
			XPCOM.memmove (ppvObject, new long[]{ _supports.getAddress() }, 8);
			AddRef();
			return XPCOM.NS_OK;
		}

		if ( aIID.Equals( nsIObserver.NS_IOBSERVER_IID ) ) {
			XPCOM.memmove (ppvObject, new long[]{ _observer.getAddress() }, 8);
			AddRef();
			return XPCOM.NS_OK;
		}

		XPCOM.memmove(ppvObject, new long[1], 8);
		return XPCOM.NS_ERROR_NO_INTERFACE;

	}



	int Release(){
		_refCount--;
		if( _refCount ==  0 ) {
			disposeCOMInterfaces();
		}

		return _refCount;
	}

	/**
	 * Topic of the notification sent before an HTTP request goes out, while its headers can still
	 * be changed.
	 */
	public static final String	HTTP_ON_MODIFY_REQUEST = "http-on-modify-request"; //$NON-NLS-1$

	
	/**
	 * Returns the address of the DOM window reachable from requestor. It returns 0 when the
	 * requestor offers no nsIInterfaceRequestor or yields no window. The interface requestor and
	 * the window reference are both released before returning, so only the raw address leaves this
	 * method.
	 */
	@SuppressWarnings("nls")
	private static long getBrowserWindow( nsISupports requestor ) {
		// We get a nsISupports to the nsIInterfaceRequestor from the channel's notificationCallbacks
		// we will QI that object for an nsIInterfaceRequestor so we can GI to
		// the nsIDOMWindow for this window.
		long[] aResult = new long[1];

		// Query the requestor for an nsIInterfaceRequestor
		requestor.QueryInterface( nsIInterfaceRequestor.NS_IINTERFACEREQUESTOR_IID, aResult );
		if( aResult[0] != 0 ) {
			nsIInterfaceRequestor iRequestor = new nsIInterfaceRequestor( aResult[0] );
			// Now get the nsIDOMWindow
			aResult[0] = 0;
			iRequestor.GetInterface( nsIDOMWindow.NS_IDOMWINDOW_IID, aResult );
			iRequestor.Release();

			if( aResult[0] != 0 ){
				// The address of the window is used as the lookup key for the browser
				long topWindow = aResult[0];
				while( aResult[0] != 0 ) {
					topWindow = aResult[0];
					nsIDOMWindow win = new nsIDOMWindow( aResult[0] );
					aResult[0] = 0;
					win.Release();
					if( aResult[0] == topWindow ) break;
				}
				return topWindow;
			}
		}

		return 0;
	}



	public int Observe(int aSubject, int aTopic, int aData) {
		// A subject that is not an HTTP channel leaves aChannel at 0 and is ignored. Every path
		// after this point releases Channel once.
		long[] aChannel = new long[1];
		new nsISupports( aSubject ).QueryInterface( nsIHttpChannel.NS_IHTTPCHANNEL_IID, aChannel );
		if( aChannel[0] == 0 ) return 0;
		nsIHttpChannel Channel = new nsIHttpChannel( aChannel[0] );
		if( Channel == null ) return 0;

		long windowAddr = 0;
		long[] aResult = new long[1];
		
		
		Channel.GetNotificationCallbacks(aResult);
		if( aResult != null && aResult[0] != 0 ) {
			nsISupports requestor = new nsISupports( aResult[0] );
			windowAddr = getBrowserWindow( requestor );
			requestor.Release();
		}

		// See if we got a window. If not, test the load group
		if( windowAddr == 0 ){
			Channel.GetLoadGroup(aResult);
			if( aResult != null && aResult[0] != 0 ) {
				// Now we have the loadgroup, get it's nsIInterfaceRequestor
				nsILoadGroup LoadGroup = new nsILoadGroup( aResult[0] );
				aResult[0] = 0;
				LoadGroup.GetNotificationCallbacks(aResult);
				// The load group is released as soon as its callbacks are read; only the callbacks
				// object is kept for the window lookup.
				LoadGroup.Release();
			}
			if( aResult != null && aResult[0] != 0 ) {
				nsISupports requestor = new nsISupports( aResult[0] );
				windowAddr = getBrowserWindow( requestor );
				requestor.Release();
			}
		}

		if( windowAddr == 0 ){
			Channel.Release();
			return 0;
		}

		// The window address is the lookup key. A request from a window with no wrapper goes out
		// without the header, and the method still returns 0.
		XspBrowserWrapper xspBrowser = XspXulRunnerBrowser.getBrowserWrapperFromWindow( windowAddr );
		if( xspBrowser != null ) {
			String sid = xspBrowser.getSessionId();
			String cid = xspBrowser.getConversationId();
			String val = RcpUtil.encodeSessionConversationIDs( sid, cid );
			setRequestHeader( Channel, "X_SID", val );
		}
		Channel.Release();

		return 0;
	}




	/**
	 * Set a request header in a channel
	 * 
	 * @param channel the channel
	 * @param name name of the request header
	 * @param value value of the request header
	 */
	private void setRequestHeader( nsIHttpChannel channel, String name, String value ) {

		// A null or empty name or value sets nothing.
		if( name == null || value == null || name.length() == 0 || value.length() == 0 ) return;
		nsEmbedCString headerName = new nsEmbedCString( name );
		nsEmbedCString headerValue = new nsEmbedCString( value );
		// The last argument is the merge flag, and 0 replaces any existing value instead of
		// appending to it. Both native strings are disposed before rc is checked, so they are
		// freed even when the call fails.
		int rc = channel.SetRequestHeader(headerName.getAddress(), headerValue.getAddress(), 0);
		headerName.dispose();
		headerValue.dispose();
		if( rc != 0 ) {
			NativeBrowser.error(rc);
		}
	}


}
