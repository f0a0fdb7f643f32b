// Stand-in for the outside utility library (com.ibm.commons): namespace prefixes for XPath selection.
package com.ibm.commons.xml;

import java.util.Iterator;

public interface NamespaceContext extends javax.xml.namespace.NamespaceContext {
	/** All the prefixes this context declares. */
	Iterator getPrefixes();
}
