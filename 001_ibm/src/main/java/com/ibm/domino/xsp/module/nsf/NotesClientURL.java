/*
 * A single shared NotesURL that also implements the bridge Handler's XSPNSFHandler interface,
 * passing connection opening unchanged to NotesURL.
 */
package com.ibm.domino.xsp.module.nsf;

import com.ibm.domino.xsp.bridge.websrv.protocol.Handler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class NotesClientURL extends NotesURL implements Handler.XSPNSFHandler {
	
	private static NotesClientURL notesClientUrl = new NotesClientURL();
	
	public static NotesClientURL getClientInstance () {
		return notesClientUrl;
	}
	
	
	@Override
	public URLConnection openConnection(URL u) throws IOException {
		return super.openConnection( u);
	}
	
	
	/**
	 * Hides NotesURL.getInstance, so a call made through this class returns the client instance.
	 */
	public static NotesURL getInstance () {
		return getClientInstance();
	}
	
	

}
