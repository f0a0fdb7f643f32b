package com.ibm.xsp.domino;

import com.ibm.xsp.domino.el.DominoImplicitObjectFactory;
import com.ibm.xsp.library.XspContributor;
import com.ibm.xsp.model.domino.DominoDataModelFactory;
import com.ibm.xsp.model.domino.DominoDocumentAdapterFactory;
import com.ibm.xsp.model.domino.DominoPropertyResolverFactory;

/**
 * Factories of the database part given to the applications: data models of views and document
 * collections, document adapters, the property resolver of documents and the implicit objects
 * database, session and the signer sessions.
 */
public class DominoContributor extends XspContributor {

	@Override
	public Object[][] getFactories() {
		// Each row holds two cells: the factory key string and the class registered for that key.
		// All four classes come from the Domino packages imported above.
		return new Object[][] {
			{ "com.ibm.xsp.domino.DataModelFactory", DominoDataModelFactory.class }, //$NON-NLS-1$
			{ "com.ibm.xsp.domino.DocumentAdapterFactory", DominoDocumentAdapterFactory.class }, //$NON-NLS-1$
			{ "com.ibm.xsp.domino.PropertyResolverFactory", DominoPropertyResolverFactory.class }, //$NON-NLS-1$
			{ "com.ibm.xsp.domino.ImplicitObjectFactory", DominoImplicitObjectFactory.class }, //$NON-NLS-1$
		};
	}
}
