// Stand-in for the outside utility library (com.ibm.commons): operating system tests.
package com.ibm.commons.util;

public class TSystem {

	public static boolean isWindows() {
		return System.getProperty("os.name","").toLowerCase().startsWith("windows");
	}
}
