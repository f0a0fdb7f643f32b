// Stand-in for the outside utility library (com.ibm.commons): XPath compile or evaluation error.
package com.ibm.commons.xml.xpath;

import com.ibm.commons.xml.XMLException;

public class XPathException extends XMLException {
	private static final long serialVersionUID = 1L;

	public XPathException(Throwable cause, String msg, Object... params) {
		super(cause, msg, params);
	}
}
