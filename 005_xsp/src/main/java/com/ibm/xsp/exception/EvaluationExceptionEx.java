package com.ibm.xsp.exception;

import javax.faces.el.EvaluationException;

/**
 * Evaluation error raised by a binding or action; the failing object is passed by the callers,
 * the message and cause say what failed.
 */
public class EvaluationExceptionEx extends EvaluationException {
	private static final long serialVersionUID = 1L;

	public EvaluationExceptionEx(String message, Object source) {
		super(message);
	}

	/**
	 * The cause is passed on so that the underlying failure stays in the stack trace.
	 */
	public EvaluationExceptionEx(String message, Throwable cause, Object source) {
		super(message, cause);
	}
}
