package com.ibm.xsp;

import com.ibm.commons.util.StringUtil;

import javax.faces.FacesException;

/**
 * Faces exception of the runtime, with message formatting.
 */
public class FacesExceptionEx extends FacesException {

	private static final long serialVersionUID = 1L;

	public FacesExceptionEx() {
		super();
	}
	public FacesExceptionEx(String message) {
		super(message);
	}
	public FacesExceptionEx(Throwable cause) {
		super(cause);
	}
	public FacesExceptionEx(String message, Throwable cause) {
		super(message, cause);
	}
	/**
	 * The message is formatted with the parameters ({0}, {1}...).
	 */
	public FacesExceptionEx(Throwable cause, String message, Object... params) {
		// Without parameters the message is kept as given, so placeholders in it stay as they are.
		super(params!=null && params.length>0 ? StringUtil.format(message, params) : message, cause);
	}
}
