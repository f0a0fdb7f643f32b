package com.ibm.domino.xsp.module.nsf;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import sun.net.www.protocol.xspnsf.Handler;

/**
 * This class create implemented objects to handle the protocol "xspnsf:" to be used within
 * the Domino server
 */
public class DominoServerURL extends NotesURL implements Handler.XSPNSFHandler {

	/**
	 * One shared instance is created when the class loads; getInstance and getDominoServerURL both
	 * return it.
	 */
	static private DominoServerURL dominoServerURL = new DominoServerURL(); 
	 
	public static DominoServerURL getDominoServerURL() {
		return dominoServerURL;
	}
	
	@Override
	public URLConnection openConnection(URL u) throws IOException {
		return super.openConnection(u);
	}

	public static NotesURL getInstance() {
		return getDominoServerURL();
	}


}
