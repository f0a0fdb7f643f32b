/*
 * Installs the HTTP request observer in the embedded browser. The constructor first registers the
 * observer factory under its class ID. Only if registration returns 0 does it create an observer
 * by contract ID through the component manager and subscribe it to http-on-modify-request.
 * deregisterHttpChannelRequestObserver undoes the subscription using the observer kept in
 * _requestObserver.
 */
package com.ibm.xsp.rcp.moz;

import com.ibm.rcp.dombrowser.internal.mozilla.XPCOM;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIComponentManager;
import com.ibm.rcp.dombrowser.internal.mozilla.nsID;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIObserver;
import com.ibm.rcp.dombrowser.internal.mozilla.nsIObserverService;
import com.ibm.rcp.dombrowser.support.NativeBrowser;

public class XspHttpChannelHandler
{
	/**
	 * The request header name that the observer sets on outgoing HTTP requests.
	 */
	public static final String X_SID_HEADER = "X_SID";

	/**
	 * Remains null when factory registration returned nonzero; deregistration then does nothing.
	 */
	private nsIObserver _requestObserver;

	public XspHttpChannelHandler() {
		if (registerHttpChannelRequestObserverFactory() == 0) {
			registerHttpChannelRequestObserver();			
		}
	}
	
	/**
	 * Removes the observer for the same topic it was added with, then releases both the service
	 * and the observer reference obtained at creation.
	 */
	public void deregisterHttpChannelRequestObserver() {
		if (_requestObserver != null) {
			nsIObserverService observerService = null;
			observerService = (nsIObserverService) XspXulRunnerBrowser.getService(nsIObserverService.NS_IOBSERVERSERVICE_IID);
			observerService.RemoveObserver(_requestObserver.getAddress(),
										   XspXulRunnerBrowser.wcsz2mbcsz(XspHttpChannelRequestObserver.HTTP_ON_MODIFY_REQUEST));
			observerService.Release();
			_requestObserver.Release();
		}
	}

	/**
	 * Gets the component manager, creates the component by contract ID, and releases the manager
	 * immediately afterwards. A non-OK code or a null pointer at either step goes to
	 * NativeBrowser.error. The returned wrapper owns the reference the component manager handed
	 * out.
	 */
	nsIObserver createObserverInstance(String contractID, nsID factoryID) {		
		long[] result = new long[1];
		
		int rc = XPCOM.NS_GetComponentManager(result);

		if (rc != XPCOM.NS_OK) {
			NativeBrowser.error(rc);
		}

		if (0L == result[0]) {
			NativeBrowser.error(XPCOM.NS_ERROR_NO_INTERFACE);
		}
		
		nsIComponentManager componentManager = new nsIComponentManager(result[0]);
		// The array is cleared before reuse as the out parameter, so a null result can be told
		// apart from the manager's pointer.
		result[0] = 0L;
		
		byte[] CONTRACTID  = XspXulRunnerBrowser.wcsz2mbcsz(contractID);
		rc = componentManager.CreateInstanceByContractID(CONTRACTID, 0L, factoryID, result);
		componentManager.Release();
		
		if (rc != XPCOM.NS_OK) {
			NativeBrowser.error(rc);
		}
		
		if (0L == result[0]) {
			NativeBrowser.error(XPCOM.NS_ERROR_NO_INTERFACE);
		}

		return new nsIObserver(result[0]);
	}

	private void registerHttpChannelRequestObserver() {
		nsIObserverService observerService = null;
		observerService = (nsIObserverService) XspXulRunnerBrowser.getService(nsIObserverService.NS_IOBSERVERSERVICE_IID);
		
		_requestObserver = createObserverInstance(XspHttpChannelRequestObserverFactory.NS_XSPHTTPCHANNELREQUESTOBSERVER_CONTRACTID,
												  XspHttpChannelRequestObserverFactory.NS_XSPHTTPCHANNELREQUESTOBSERVER_CID);
		observerService.AddObserver(_requestObserver.getAddress(),
									XspXulRunnerBrowser.wcsz2mbcsz(XspHttpChannelRequestObserver.HTTP_ON_MODIFY_REQUEST),
									0);
		observerService.Release();
	}

	/**
	 * The constructor treats a returned 0 as success.
	 */
	private int registerHttpChannelRequestObserverFactory() {
		final int rc;
		XspHttpChannelRequestObserverFactory	httpChannelRequestObserverFactory = new XspHttpChannelRequestObserverFactory();
		
		rc = XspXulRunnerBrowser.registerComponentFactory(XspHttpChannelRequestObserverFactory.NS_XSPHTTPCHANNELREQUESTOBSERVER_CID,
														  httpChannelRequestObserverFactory.getAddress());
		
		return rc;
	}
}
