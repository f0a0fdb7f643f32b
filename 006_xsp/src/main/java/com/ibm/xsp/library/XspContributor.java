package com.ibm.xsp.library;

/**
 * Contributes factories to the applications; contributors are listed in
 * META-INF/services/com.ibm.xsp.library.XspContributor.
 */
public abstract class XspContributor {

	/**
	 * Pairs of factory name and factory class, or null.
	 */
	public Object[][] getFactories() {
		// By default the contributor adds no factory.
		return null;
	}
}
