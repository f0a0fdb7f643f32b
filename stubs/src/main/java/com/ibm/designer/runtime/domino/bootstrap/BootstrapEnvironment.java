// Stand-in for the web server's bootstrap environment (com.ibm.designer.runtime.domino.bootstrap): install/data folders and bootstrap properties.
package com.ibm.designer.runtime.domino.bootstrap;

import java.io.File;

/**
 * Folders and settings the host was started with. The values come from system properties:
 * xsp.bootstrap.onserver (default true), xsp.bootstrap.programdir, xsp.bootstrap.datadir
 * (default: the database folder "lotus.domino.data", else the working folder), and any other
 * bootstrap property by its own name.
 */
public class BootstrapEnvironment {

	private static BootstrapEnvironment instance = new BootstrapEnvironment();

	public static BootstrapEnvironment getInstance() {
		return instance;
	}

	public boolean isOnServer() {
		return !"false".equalsIgnoreCase(System.getProperty("xsp.bootstrap.onserver", "true"));
	}

	public String getBootstrapProperty(String name) {
		return System.getProperty(name);
	}

	public File getNotesProgramDir() {
		return new File(System.getProperty("xsp.bootstrap.programdir", System.getProperty("user.dir")));
	}

	public File getNotesDataDir() {
		return new File(System.getProperty("xsp.bootstrap.datadir", System.getProperty("lotus.domino.data", System.getProperty("user.dir"))));
	}

	public File getSharedDataDir() {
		return getNotesDataDir();
	}

	public File getUserDataDir() {
		return getNotesDataDir();
	}

	public File getXspDir() {
		return new File(getNotesProgramDir(), "xsp");
	}
}
