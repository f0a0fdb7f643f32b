package com.ibm.xsp.minifier;

/**
 * Settings of the resource minifier.
 */
public class Constants {

	/**
	 * When true, the aggregated files carry a comment naming each resource they hold. Set by the
	 * system property xsp.minifier.debug.
	 */
	public static final boolean DEBUG = Boolean.getBoolean("xsp.minifier.debug"); //$NON-NLS-1$
}
