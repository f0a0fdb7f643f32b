// Stand-in for the outside utility library (com.ibm.commons): creates XPath expressions for one data model.
package com.ibm.commons.xml.xpath;

public interface XPathExpressionFactory {
	/** Whether the object is a node of the data model this factory handles. */
	boolean isValidDataContext(Object node) throws XPathException;
	XPathExpression createExpression(Object node, String expression, boolean shared) throws XPathException;
}
