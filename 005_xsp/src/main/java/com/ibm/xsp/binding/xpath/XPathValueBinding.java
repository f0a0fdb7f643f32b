package com.ibm.xsp.binding.xpath;

import com.ibm.commons.xml.xpath.XPathException;
import com.ibm.xsp.binding.ValueBindingEx;

import javax.faces.context.FacesContext;

/**
 * Value binding evaluated as an XPath expression over XML data; a data context holding one
 * makes the node it selects the XPath context of its children.
 */
public abstract class XPathValueBinding extends ValueBindingEx {

	/**
	 * Whether the value can serve as the XPath context of nested expressions.
	 */
	public abstract boolean supportsXPathContext(FacesContext context);

	/**
	 * Each push must be matched by a pop once the nested expressions are evaluated, so the
	 * contexts stay stacked in order.
	 */
	public abstract void pushXPathContext(FacesContext context) throws XPathException;

	public abstract void popXPathContext(FacesContext context) throws XPathException;
}
