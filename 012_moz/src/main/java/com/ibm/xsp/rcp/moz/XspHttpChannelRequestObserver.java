/*
 * Implements nsIObserver in Java through two native vtables that share one reference count. For
 * each http-on-modify-request notification, Observe queries the subject for nsIHttpChannel and
 * looks up the top-level DOM window. It searches the channel's own notification callbacks first
 * and, failing that, the callbacks of its load group. The window is mapped to a browser wrapper,
 * and the X_SID header is set from that browser's encoded session and conversation IDs. Observe
 * returns 0 on every path, so no notification result is reported.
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

public class XspHttpChannelRequestObserver
{
	/**
	 * The observer service topic that the handler subscribes this observer to.
	 */
	public static final String HTTP_ON_MODIFY_REQUEST = "http-on-modify-request";

	XPCOMObject		_supports;
	XPCOMObject		_observer;

	/**
	 * Starts at zero. The factory's AddRef raises it to 1 before the pointer is handed out.
	 */
	int				_refCount = 0;

	public XspHttpChannelRequestObserver() {
		createCOMInterfaces();
	}

	long AddRef() {
		_refCount++;
		return _refCount;
	}
	
	void createCOMInterfaces() {
		_supports = new XPCOMObject(new int[] { 2, 0, 0 }) {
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

		// The three nsISupports slots, plus Observe with 3 arguments: subject, topic and data.
		_observer = new XPCOMObject(new int[] { 2, 0, 0, 3 }) {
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
				return Observe(args[0], args[1], args[2]);
			}
		};
	}

	void disposeCOMInterfaces() {
		if (_supports != null) {
			_supports.dispose();
			_supports = null;
		}
		if (_observer != null) {
			_observer.dispose();
			_observer = null;
		}
	}

	long getAddress() {
		return _observer.getAddress();
	}

	/**
	 * Works like Factory.QueryInterface, but the second supported interface is nsIObserver.
	 */
	long queryInterface(long riid, long ppvObject) {
		if (0L == riid || 0L == ppvObject)
			return XPCOM.NS_ERROR_NO_INTERFACE;

		nsID	guid = new nsID();
		XPCOM.memmove(guid, riid, 16); /* Copy 16 bytes to guid (the iid) */
		if (guid.Equals(nsISupports.NS_ISUPPORTS_IID)) {
			XPCOM.memmove(ppvObject, new long[] { _supports.getAddress() }, 8);
			AddRef();
			return XPCOM.NS_OK;
		}

		if (guid.Equals(nsIObserver.NS_IOBSERVER_IID)) {
			XPCOM.memmove(ppvObject, new long[] { _observer.getAddress() }, 8);
			AddRef();
			return XPCOM.NS_OK;
		}

		/* Unknown interface */
		XPCOM.memmove(ppvObject, new long[1], 8);

		return XPCOM.NS_ERROR_NO_INTERFACE;
	}

	long Release() {
		_refCount--;
		if (_refCount == 0)
			disposeCOMInterfaces();
		return _refCount;
	}

	/**
	 * Finds the window through nsIInterfaceRequestor, then climbs GetParent until it gets null or
	 * a window that is its own parent. For example, with frame F whose parent is T, and T whose
	 * parent is T: the first pass sets root to F and gets T; the second sets root to T, gets T
	 * again and stops, returning T. All references are released before returning, so the result is
	 * a bare pointer.
	 */
	private static long getBrowserWindow(nsISupports notificationCallback) {
		
		long[] buffer = new long[1];
		
		notificationCallback.QueryInterface(nsIInterfaceRequestor.NS_IINTERFACEREQUESTOR_IID, buffer);
		
		if (0L != buffer[0]) {
			nsIInterfaceRequestor	req = new  nsIInterfaceRequestor(buffer[0]);
			
			// Cleared so that a failed GetInterface leaves 0 and skips the walk.
			buffer[0] = 0L;
			
			req.GetInterface(nsIDOMWindow.NS_IDOMWINDOW_IID, buffer);
			req.Release();
			
			if (0L != buffer[0]) {
				long					rootDOMWindow = buffer[0];
				
				while (0L != buffer[0]) {
					rootDOMWindow = buffer[0];
					nsIDOMWindow			window = new nsIDOMWindow(buffer[0]);
					
					buffer[0] = 0L;
					window.GetParent(buffer);
					window.Release();
					
					// A top-level window reports itself as its parent; without this check the loop
					// would not end. GetParent added a reference to the same object, and the
					// second Release drops it because no further pass will wrap it.
					if (buffer[0] == rootDOMWindow) {
						window.Release();
						break;
					}
				}
				return rootDOMWindow;
			}
		}
		return 0L;
	}

	/**
	 * The subject is queried for nsIHttpChannel; the notification always returns 0.
	 */
	public long Observe(long pSubject, long pTopic, long pData) {

		long[]		channelBuffer = new long[1];
		// Subjects that are not HTTP channels leave 0 and are ignored.
		new nsISupports(pSubject).QueryInterface(nsIHttpChannel.NS_IHTTPCHANNEL_IID, channelBuffer);
		if (0L == channelBuffer[0]) {
			return 0L;
		}
		nsIHttpChannel			httpChannel = new nsIHttpChannel(channelBuffer[0]);
		
		if (null == httpChannel) {
			return 0L;
		}

		long		browserWindow = 0L;
		long[]		buffer = new long[1];
		
		// The channel's own callbacks are tried first; the load group is the fallback when they
		// yield no window.
		httpChannel.GetNotificationCallbacks(buffer);
		
		if ((null != buffer) && (0L != buffer[0])) {
			nsISupports	notificationCallback = new nsISupports(buffer[0]);
			browserWindow = getBrowserWindow(notificationCallback);
			notificationCallback.Release();
		}

		if (0L == browserWindow) {
			httpChannel.GetLoadGroup(buffer);
			if ((null != buffer) && (0L != buffer[0])) {
				nsISupports		sp = new nsISupports(buffer[0]);
				
				sp.QueryInterface(nsILoadGroup.NS_ILOADGROUP_IID, buffer);
				sp.Release();
				
				if ((null != buffer) && (0L != buffer[0])) {
					nsILoadGroup			lg = new nsILoadGroup(buffer[0]);
					
					// Cleared so that a load group without callbacks leaves 0 for the check below.
					buffer[0] = 0L;
					
					lg.GetNotificationCallbacks(buffer);
					lg.Release();
				}
				
				if ((null != buffer) && (0L != buffer[0])) {
					nsISupports	notificationCallback = new nsISupports(buffer[0]);
					browserWindow = getBrowserWindow(notificationCallback);
					notificationCallback.Release();
				}
			}
		}
		
		// Only requests traced to a known browser wrapper get the header.
		if (0L != browserWindow) {
			XspBrowserWrapper	browser = XspXulRunnerBrowser.getBrowserWrapperFromWindow(browserWindow);
			if (null != browser) {
				setRequestHeader(httpChannel,
								 XspHttpChannelHandler.X_SID_HEADER,
								 RcpUtil.encodeSessionConversationIDs(browser.getSessionId(), browser.getConversationId()));
			}
		}
		// Releases the reference that the nsIHttpChannel query added.
		httpChannel.Release();
	
		return 0L;
	}
	
	/**
	 * Null or empty names and values are skipped. The final 0 asks the channel to replace any
	 * existing header value rather than merge with it. The native strings are disposed before the
	 * result check, so they are freed whatever the error path does.
	 */
	private void setRequestHeader(nsIHttpChannel httpChannel, String name, String value) {
		if ((null != name) && (null != value) && (name.length() > 0) && (value.length() > 0)) {
			nsEmbedCString header = new nsEmbedCString(name);
			nsEmbedCString headerValue = new nsEmbedCString(value);
			
			int rc = httpChannel.SetRequestHeader(header.getAddress(), headerValue.getAddress(), 0);
			
			header.dispose();
			headerValue.dispose();
			
			if (XPCOM.NS_OK != rc) {
				NativeBrowser.error(rc);
			}
		}
	}
}
