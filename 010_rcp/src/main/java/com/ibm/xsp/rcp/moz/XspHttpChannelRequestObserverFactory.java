/*
 * XPCOM factory that produces request observers. It exposes nsISupports and nsIFactory vtables
 * that share one reference count and are disposed together when it reaches zero. CreateInstance
 * builds a new XspHttpChannelRequestObserver, gives it one reference, and writes its observer
 * vtable address into the caller's result slot. The contract ID and CID constants name this
 * component.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.XPCOMObject;
import com.ibm.rcp.dombrowser.internal.mozilla.nsID;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIFactory;
import com.ibm.rcp.dombrowser.internal.mozilla.nsISupports;

public class XspHttpChannelRequestObserverFactory {

    //Contract ID and CID for the request observer component
    public static final String NS_XSPHTTPCHANNELREQUESTOBSERVER_CONTRACTID =
            "@ibm.com/xsp/xsp-http-channel-request-observer;1";
    /**
     * Class ID built from its string form; together with the contract ID it identifies the
     * component.
     */
    public static final nsID NS_XSPHTTPCHANNELREQUESTOBSERVER_CID = 
            new nsID("a2112d6a-0e28-421f-b46a-25c0b308cbd8");
    
    XPCOMObject supports;
    /**
     * Slot argument counts {2, 0, 0, 3, 1} give CreateInstance three arguments and LockFactory
     * one.
     */
    XPCOMObject factory;
    /**
     * Shared by both vtables; it starts at zero, and the Release that brings it back to zero frees
     * them.
     */
    int refCount = 0;
    
    public XspHttpChannelRequestObserverFactory(){
        createCOMInterfaces();
    }
    
    int AddRef() {
        refCount++;
        return refCount;
    }
    
    void createCOMInterfaces(){
        supports = new XPCOMObject(new int[] {2, 0, 0}){
            public int method0(int[] args) {return queryInterface(args[0], args[1]);}
            public int method1(int[] args) {return AddRef();}
            public int method2(int[] args) {return Release();}
        };
        factory = new XPCOMObject(new int[] {2, 0, 0, 3, 1}){
            public int method0(int[] args) {return queryInterface(args[0], args[1]);}
            public int method1(int[] args) {return AddRef();}
            public int method2(int[] args) {return Release();}
            public int method3(int[] args) {return CreateInstance(args[0], args[1], args[2]);}
            public int method4(int[] args) {return LockFactory(args[0]);}
        };
    }
    
    void disposeCOMInterfaces(){
        if(supports != null){
            supports.dispose();
            supports = null;
        }
        if(factory != null){
            factory.dispose();
            factory = null;
        }
    }
    
    int getAddress() {
        return factory.getAddress();
    }
    
    /**
     * Same scheme as the observer's queryInterface, except the second interface matched is
     * nsIFactory.
     */
    int queryInterface(int riid, int ppvObject) {
        if (riid == 0 || ppvObject == 0) return XPCOM.NS_ERROR_NO_INTERFACE;
        nsID guid = new nsID();
        XPCOM.memmove(guid, riid, nsID.sizeof);
        if (guid.Equals(nsISupports.NS_ISUPPORTS_IID)) {
            XPCOM.memmove(ppvObject, new int[] {supports.getAddress()}, 4);
            AddRef();
            return XPCOM.NS_OK;
        }
        if (guid.Equals(nsIFactory.NS_IFACTORY_IID)) {
            XPCOM.memmove(ppvObject, new int[] {factory.getAddress()}, 4);
            AddRef();
            return XPCOM.NS_OK;
        }
        XPCOM.memmove(ppvObject, new int[1], 4);
        return XPCOM.NS_ERROR_NO_INTERFACE;
    }
    
    int Release() {
        refCount--;
        if (refCount == 0) disposeCOMInterfaces();
        return refCount; 
    }

    /**
     * aOuter and iid are not examined, and the result slot always receives the observer's
     * nsIObserver address; the single AddRef leaves a count of 1, owned by the caller, whose one
     * Release disposes the observer.
     */
    public int CreateInstance(int aOuter, int iid, int result) {
        XspHttpChannelRequestObserver observer = new XspHttpChannelRequestObserver();
        observer.AddRef();
        XPCOM.memmove(result, new int[] {observer.getAddress()}, 4);
        return XPCOM.NS_OK;
    }
    
    /**
     * Lock requests are accepted without touching refCount, so they do not keep the factory's
     * vtables alive.
     */
    public int LockFactory(int lock) {
        return XPCOM.NS_OK;
    }
    

}
