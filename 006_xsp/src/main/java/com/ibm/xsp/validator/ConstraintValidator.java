/*
 * Validates a value by matching its text, taken from toString, against a regular expression, and
 * reports a configurable message on mismatch. Only the expression and the message make up its
 * saved state.
 */
package com.ibm.xsp.validator;

import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Checks that the text of a value matches a regular expression.
 */
public class ConstraintValidator implements Validator, StateHolder {

	public static final String VALIDATOR_ID = "com.ibm.xsp.Constraint"; //$NON-NLS-1$

	/**
	 * Null means no constraint, and every value passes.
	 */
	private String regex;
	private String message;
	/**
	 * Not written by saveState, so an instance built on restore starts non-transient.
	 */
	private boolean transientFlag;

	/**
	 * The exception thrown when a context or a component argument is null.
	 */
	public static NullPointerException createNullContextOrComponentEx() {
		return new NullPointerException("The faces context or the component is null"); //$NON-NLS-1$
	}

	public String getRegex() {
		return regex;
	}
	public void setRegex(String regex) {
		this.regex = regex;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		if(context==null || component==null) {
			throw createNullContextOrComponentEx();
		}
		if(value==null || regex==null) {
			return;
		}
		// Pattern.matches needs the whole text to match: with "[0-9]+", "123" passes but "12a"
		// fails; a malformed expression throws PatternSyntaxException here.
		if(!Pattern.matches(regex, value.toString())) {
			// The same text serves as both summary and detail of the message.
			String msg = message!=null ? message : "The value does not match the expected format"; //$NLS-ConstraintValidator.Thevaluedoesnotmatchtheexpectedfo-1$
			throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg));
		}
	}

	public boolean isTransient() {
		return transientFlag;
	}
	public void setTransient(boolean transientFlag) {
		this.transientFlag = transientFlag;
	}
	/**
	 * The order, regex then message, must match the reads in restoreState.
	 */
	public Object saveState(FacesContext context) {
		return new Object[] { regex, message };
	}
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		regex = (String)values[0];
		message = (String)values[1];
	}
}
