package com.ibm.xsp.util;

/**
 * A required argument is null; the message names its type.
 */
public class NullArgumentException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * A null argument type still gives a message, with "?" in place of the type name.
	 */
	public NullArgumentException(Class<?> argumentType) {
		super("Null argument of type " + (argumentType!=null ? argumentType.getName() : "?")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
