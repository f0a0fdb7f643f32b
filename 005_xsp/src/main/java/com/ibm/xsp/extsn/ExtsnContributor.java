package com.ibm.xsp.extsn;

import com.ibm.commons.xml.xpath.xml.XmlXPathExpressionFactory;
import com.ibm.xsp.binding.id.ClientIdBindingFactory;
import com.ibm.xsp.binding.javascript.JavaScriptBindingFactoryImpl;
import com.ibm.xsp.javascript.JSONPropertyResolverFactory;
import com.ibm.xsp.javascript.JavaScriptFactoryImpl;
import com.ibm.xsp.javascript.JavaScriptPropertyResolverFactory;
import com.ibm.xsp.library.XspContributor;
import com.ibm.xsp.model.ExtsnDataModelFactory;

/**
 * Factories of the extension part given to the applications: the bindings of the "javascript" and
 * "id" prefixes, the server-side script builtins (getComponent, getClientId...) that
 * ServerSideLocalObject looks up, the property resolvers of script and JSON objects, the XML data
 * models and the XPath expressions over DOM nodes.
 */
public class ExtsnContributor extends XspContributor {

	/**
	 * Each row pairs a factory name with the class registered under it. The data model factory
	 * takes its name from its own FACTORY_NAME constant rather than a literal here.
	 */
	@Override
	public Object[][] getFactories() {
		return new Object[][] {
			{ "com.ibm.xsp.extsn.JavaScriptFactory", JavaScriptFactoryImpl.class }, //$NON-NLS-1$
			{ "com.ibm.xsp.extsn.JavaScriptBindingFactory", JavaScriptBindingFactoryImpl.class }, //$NON-NLS-1$
			{ "com.ibm.xsp.extsn.ClientIdBindingFactory", ClientIdBindingFactory.class }, //$NON-NLS-1$
			{ "com.ibm.xsp.extsn.JavaScriptPropertyResolverFactory", JavaScriptPropertyResolverFactory.class }, //$NON-NLS-1$
			{ "com.ibm.xsp.extsn.JSONPropertyResolverFactory", JSONPropertyResolverFactory.class }, //$NON-NLS-1$
			{ ExtsnDataModelFactory.FACTORY_NAME, ExtsnDataModelFactory.class },
			{ "com.ibm.xsp.extsn.XPathExpressionFactory", XmlXPathExpressionFactory.class }, //$NON-NLS-1$
		};
	}
}
