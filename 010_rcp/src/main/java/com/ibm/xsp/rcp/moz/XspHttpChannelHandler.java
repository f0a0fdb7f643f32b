package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIComponentManager;
import com.ibm.rcp.dombrowser.internal.mozilla.nsID;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIObserver;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIObserverService;
import com.ibm.rcp.dombrowser.support.NativeBrowser;

/**
 * Registers an observer for the "http-on-modify-request" topic of the embedded browser.
 */
public class XspHttpChannelHandler {
	
	// Name of the session ID header.
	public static final String X_SID_HEADER = "X_SID";
	
	/**
	 * Null when factory registration failed; deregistration then does nothing.
	 */
	private nsIObserver _requestObserver;

	public XspHttpChannelHandler() {
		int rc = registerHttpChannelRequestObserverFactory();
		// The observer is created only after its factory registers, since the contract-ID lookup
		// below depends on that factory.
		if(rc == XPCOM.NS_OK) {
			registerHttpChannelRequestObserver();
		}
	}

	//unregister ObserverService for Http-request
	public void deregisterHttpChannelRequestObserver() {
		// Removal uses the same topic string as registration; both the service reference and the
		// observer reference are released afterward.
		if(_requestObserver != null) {
			nsIObserverService observerService = null;
			observerService = (nsIObserverService) XspXulRunnerBrowser.getService(nsIObserverService.NS_IOBSERVERSERVICE_IID);
			//wcsz2mbcsz converts unicode to mbcs string
			observerService.RemoveObserver(_requestObserver.getAddress(), XspXulRunnerBrowser.wcsz2mbcsz("http-on-modify-request"));
			observerService.Release();
			_requestObserver.Release();
		}
	}
	
	/**
	 * Creates an nsIObserver instance 
	 * @param contractID the contract ID of the registered component
	 * @param factoryID the ID passed as the interface ID of the new instance
	 * @return the created nsIObserver
	 */
	nsIObserver createObserverInstance(String contractID, nsID factoryID) { 
		//Retrieve the component manager.
		int[] result = new int[1];
		// Failures go to NativeBrowser.error; a zero pointer is treated as a missing interface.
		int rc = XPCOM.NS_GetComponentManager(result);
		if (rc != XPCOM.NS_OK) {
			NativeBrowser.error(rc);
		}
		if (result[0] == 0) {
			NativeBrowser.error(XPCOM.NS_ERROR_NO_INTERFACE);
		}
		nsIComponentManager componentManager = new nsIComponentManager(result[0]);
		
		//Creates an instance of the component corresponding to the contract ID. 
		result[0] = 0;
		byte[] contractId = XspXulRunnerBrowser.wcsz2mbcsz(contractID);
		
		rc = componentManager.CreateInstanceByContractID(contractId,
				0, factoryID, result);
		// The manager is released right after use, before the result is checked, so error paths do
		// not leak it.
		componentManager.Release();
		if (rc != XPCOM.NS_OK)
			NativeBrowser.error(rc);
		if (result[0] == 0)
			NativeBrowser.error(XPCOM.NS_ERROR_NO_INTERFACE);

		return new nsIObserver(result[0]);
	}

	/**
	 * Registers the request observer with the nsIObserverService
	 * for the "http-on-modify-request" topic.
	 */
	private void registerHttpChannelRequestObserver() {
		nsIObserverService observerService = null;
		observerService = (nsIObserverService) XspXulRunnerBrowser.getService(nsIObserverService.NS_IOBSERVERSERVICE_IID);

		// Instantiates the HTTP channel request observer
		_requestObserver = createObserverInstance("@ibm.com/xsp/xsp-http-channel-request-observer;1", XspHttpChannelRequestObserverFactory.NS_XSPHTTPCHANNELREQUESTOBSERVER_CID);

		// Observing the HttpChannel-Request.
		observerService.AddObserver(_requestObserver.getAddress(), 
				XspXulRunnerBrowser.wcsz2mbcsz("http-on-modify-request"), 0); //Converts a wide string to a char string.

		observerService.Release();
	}

	//register the Http-Channel Observer factory
	private int registerHttpChannelRequestObserverFactory() {
		XspHttpChannelRequestObserverFactory httpChannelRequestObserverFactory = new XspHttpChannelRequestObserverFactory();
		int rc = XspXulRunnerBrowser.registerComponentFactory(
				XspHttpChannelRequestObserverFactory.NS_XSPHTTPCHANNELREQUESTOBSERVER_CID, httpChannelRequestObserverFactory.getAddress());
		return rc;
	}
}
