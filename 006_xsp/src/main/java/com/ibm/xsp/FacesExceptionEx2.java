/*
 * An exception that carries an error code, split into a prefix and a number, along with the
 * parameters of its message.
 */
package com.ibm.xsp;

/**
 * Faces exception carrying an error code (prefix and number) and the message parameters.
 */
public class FacesExceptionEx2 extends FacesExceptionEx {

	private static final long serialVersionUID = 1L;

	private final String errorCodePrefix;
	private final int errorCodeNumber;
	private final Object[] errorParams;

	/**
	 * The message goes to the superclass unformatted, and the parameter array is kept and returned
	 * as given.
	 */
	public FacesExceptionEx2(String message, String errorCodePrefix, int errorCodeNumber, Object[] errorParams) {
		super(message);
		this.errorCodePrefix = errorCodePrefix;
		this.errorCodeNumber = errorCodeNumber;
		this.errorParams = errorParams;
	}

	public String getErrorCodePrefix() {
		return errorCodePrefix;
	}
	public int getErrorCodeNumber() {
		return errorCodeNumber;
	}
	public Object[] getErrorParams() {
		return errorParams;
	}
}
