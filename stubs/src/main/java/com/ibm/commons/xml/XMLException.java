// Stand-in for the outside utility library (com.ibm.commons): XML processing error.
package com.ibm.commons.xml;

import com.ibm.commons.util.StringUtil;

public class XMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLException(Throwable cause, String msg, Object... params) {
		super(msg!=null ? StringUtil.format(msg, params) : (cause!=null ? cause.getMessage() : null), cause);
	}
}
