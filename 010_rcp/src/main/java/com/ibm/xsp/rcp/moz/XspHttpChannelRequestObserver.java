/*
 * Implements, in Java, an XPCOM observer that adds a session header to outgoing HTTP requests.
 * When Observe is called with a channel, it finds the top-level DOM window that issued the
 * request. If a browser wrapper is registered for that window, it sets an X_SID request header
 * encoding that wrapper's session and conversation IDs. The window is looked up first through the
 * channel's notification callbacks and, failing that, through its load group's callbacks. Two
 * native vtables share one reference count, and both are disposed when the count drops to zero.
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
    
    /**
     * Notification topic this observer is written for; Observe expects the channel as its subject
     * and never reads the topic or data arguments.
     */
    public static final String HTTP_ON_MODIFY_REQUEST = "http-on-modify-request";
    
    /**
     * Two native vtables standing for one object; each int array gives the argument count per
     * slot, so {2, 0, 0, 3} means QueryInterface takes two, AddRef and Release none, and Observe
     * three.
     */
    XPCOMObject _supports, _observer;
    /**
     * Shared by both vtables and starting at zero, so a new instance needs an AddRef, as the
     * factory gives it, before any Release can balance it.
     */
    int _refCount = 0;
    
    public XspHttpChannelRequestObserver(){
        createCOMInterfaces();
    }
    
    int AddRef() {
        _refCount++;
        return _refCount;
    }
    
    void createCOMInterfaces(){
        _supports = new XPCOMObject(new int[] {2, 0, 0}){
            public int method0(int[] args) {return queryInterface(args[0], args[1]);}
            public int method1(int[] args) {return AddRef();}
            public int method2(int[] args) {return Release();}
        };
        _observer = new XPCOMObject(new int[] {2, 0, 0, 3}){
            public int method0(int[] args) {return queryInterface(args[0], args[1]);}
            public int method1(int[] args) {return AddRef();}
            public int method2(int[] args) {return Release();}
            public int method3(int[] args) {return Observe(args[0], args[1], args[2]);}
        };
    }
    
    void disposeCOMInterfaces(){
        if(_supports != null){
            _supports.dispose();
            _supports = null;
        }
        if(_observer != null){
            _observer.dispose();
            _observer = null;
        }
    }
    
    /**
     * The nsIObserver vtable address, the pointer native callers receive for this object.
     */
    int getAddress() {
        return _observer.getAddress();
    }
    
    /**
     * Copies the requested IID out of native memory, writes the matching vtable address into
     * *ppvObject and adds a reference; an unknown IID gets a null pointer written so the caller
     * does not read an unset slot; the 4-byte copies assume 32-bit pointers.
     */
    int queryInterface(int riid, int ppvObject) {
        if (riid == 0 || ppvObject == 0) return XPCOM.NS_ERROR_NO_INTERFACE;
        nsID guid = new nsID();
        XPCOM.memmove(guid, riid, nsID.sizeof);
        if (guid.Equals(nsISupports.NS_ISUPPORTS_IID)) {
            XPCOM.memmove(ppvObject, new int[] {_supports.getAddress()}, 4);
            AddRef();
            return XPCOM.NS_OK;
        }
        if (guid.Equals(nsIObserver.NS_IOBSERVER_IID)) {
            XPCOM.memmove(ppvObject, new int[] {_observer.getAddress()}, 4);
            AddRef();
            return XPCOM.NS_OK;
        }
        XPCOM.memmove(ppvObject, new int[1], 4);
        return XPCOM.NS_ERROR_NO_INTERFACE;
    }
    
    /**
     * Reaching zero frees both vtables, so every AddRef, including those made by queryInterface,
     * must be matched by exactly one Release.
     */
    int Release() {
        _refCount--;
        if (_refCount == 0) disposeCOMInterfaces();
        return _refCount; 
    }

    /**
     * Each window is released right after its parent is read, so the returned pointer holds no
     * reference of its own and serves only as an identity for lookup.
     */
    private static int getBrowserWindow(nsISupports notificationCallback) {
        int[] buffer = new int[1];
        notificationCallback.QueryInterface(nsIInterfaceRequestor.NS_IINTERFACEREQUESTOR_IID, buffer);
        if(buffer[0] != 0){
            nsIInterfaceRequestor req = new nsIInterfaceRequestor(buffer[0]);
            buffer[0] = 0;
            req.GetInterface(nsIDOMWindow.NS_IDOMWINDOW_IID, buffer);
            req.Release();
            
            if(buffer[0] != 0){
                int rootDOMWindow = buffer[0];
                // A top-level window reports itself as its parent, so for a frame F inside top
                // window T the walk goes F to T, then T to T, and stops with T; it also stops when
                // GetParent yields 0.
                while(buffer[0] != 0){
                    rootDOMWindow = buffer[0];
                    nsIDOMWindow window = new nsIDOMWindow(buffer[0]);
                    buffer[0] = 0;
                    window.GetParent(buffer);
                    window.Release();
                    if(buffer[0] == rootDOMWindow){
                        // we have consistency in the top window being returned
                        new nsIDOMWindow(buffer[0]).Release();
                        break;
                    }
                }
                return rootDOMWindow;
            }
        }
        return 0; // indicates failure
    }
    
    /**
     * Returns NS_OK on every path that returns normally, and releases the channel reference
     * obtained below before returning.
     */
    public int Observe(int pSubject, int pTopic, int pData){
        int[] channelBuffer = new int[1];
        // Subjects that are not HTTP channels leave the buffer at 0 and are ignored.
        new nsISupports(pSubject).QueryInterface(nsIHttpChannel.NS_IHTTPCHANNEL_IID, channelBuffer);
        if(channelBuffer[0] == 0){
            return XPCOM.NS_OK;
        }
        nsIHttpChannel httpChannel = new nsIHttpChannel(channelBuffer[0]);
        if(httpChannel == null){
            return XPCOM.NS_OK;
        }
        int browserWindow = 0;
        int[] buffer = new int[1];
        // The callbacks reference obtained here is released right after the window lookup.
        httpChannel.GetNotificationCallbacks(buffer);
        if(buffer != null && buffer[0] != 0){
            nsISupports notificationCallback = new nsISupports(buffer[0]);
            browserWindow = getBrowserWindow(notificationCallback);
            notificationCallback.Release();
        }
        if(browserWindow == 0){
            // if nothing found on Notification callbacks, let's try on the channel's load group
            httpChannel.GetLoadGroup(buffer);
            if(buffer != null && buffer[0] != 0){
                nsISupports sp = new nsISupports(buffer[0]);
                // The QueryInterface result overwrites the same buffer, so it now carries the load
                // group pointer forward.
                sp.QueryInterface(nsILoadGroup.NS_ILOADGROUP_IID, buffer);
                sp.Release();
                if(buffer != null && buffer[0] != 0){
                    nsILoadGroup lg = new nsILoadGroup(buffer[0]);
                    // Cleared so that if GetNotificationCallbacks writes nothing, the check below
                    // sees 0 and skips the lookup.
                    buffer[0] = 0;
                    lg.GetNotificationCallbacks(buffer);
                    lg.Release();
                }
                if(buffer != null && buffer[0] != 0){
                    nsISupports notificationCallback = new nsISupports(buffer[0]);
                    browserWindow = getBrowserWindow(notificationCallback);
                    notificationCallback.Release();
                }
            }
        }
        if(browserWindow == 0){
            // got nothing
            httpChannel.Release();
            return XPCOM.NS_OK;
        }
        // The window pointer is used only as a key to find the wrapper registered for it.
        XspBrowserWrapper browser = XspXulRunnerBrowser.getBrowserWrapperFromWindow(browserWindow);
        if(browser != null){
            // No header is set when no wrapper matches, and setRequestHeader also skips a null or
            // empty encoded value.
            setRequestHeader(httpChannel, "X_SID", RcpUtil.encodeSessionConversationIDs(browser.getSessionId(), browser.getConversationId()));
        }
        httpChannel.Release();
        return XPCOM.NS_OK;
    }
    
    /**
     * Copies name and value into native C strings and calls SetRequestHeader with merge flag 0,
     * which replaces any existing value; both strings are freed before a nonzero result is passed
     * to NativeBrowser.error.
     */
    private void setRequestHeader(nsIHttpChannel httpChannel, String name, String value){
        if(name != null && value != null && name.length() > 0 && value.length() > 0){
            nsEmbedCString header = new nsEmbedCString(name);
            nsEmbedCString headerValue = new nsEmbedCString(value);
            int rc = httpChannel.SetRequestHeader(header.getAddress(), headerValue.getAddress(), 0);
            header.dispose();
            headerValue.dispose();
            if (rc != XPCOM.NS_OK)
                NativeBrowser.error(rc);
        }
    }
    
    
    
}
