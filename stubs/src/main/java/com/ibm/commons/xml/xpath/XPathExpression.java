// Stand-in for the outside utility library (com.ibm.commons): a compiled XPath expression.
package com.ibm.commons.xml.xpath;

import com.ibm.commons.xml.NamespaceContext;
import com.ibm.commons.xml.XResult;

public interface XPathExpression {
	/**
	 * Evaluates from the node; a null namespace context takes the one set on the node's document.
	 */
	XResult eval(Object node, NamespaceContext ns) throws XPathException;
}
