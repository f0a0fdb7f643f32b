package com.ibm.xsp.extsn;

import com.ibm.xsp.javascript.JavaScriptFactoryImpl;
import com.ibm.xsp.library.XspContributor;

/**
 * Factories of the extension part given to the applications: the server-side script builtins
 * (getComponent, getClientId...) that ServerSideLocalObject looks up.
 */
public class ExtsnContributor extends XspContributor {

	@Override
	public Object[][] getFactories() {
		return new Object[][] {
			{ "com.ibm.xsp.extsn.JavaScriptFactory", JavaScriptFactoryImpl.class }, //$NON-NLS-1$
		};
	}
}
