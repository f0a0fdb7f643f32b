/*
 * Rejects a null value or one whose text is empty, reporting its own message or a default one. The
 * message, possibly null, is its only saved state.
 */
package com.ibm.xsp.validator;

import javax.faces.application.FacesMessage;
import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Makes a value required, with its own message.
 */
public class FacesRequiredValidator implements Validator, StateHolder {

	public static final String VALIDATOR_ID = "com.ibm.xsp.Required"; //$NON-NLS-1$

	private String message;
	private boolean transientFlag;

	public String getRequiredMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		if(context==null || component==null) {
			throw ConstraintValidator.createNullContextOrComponentEx();
		}
		// Only an empty string fails; text made of spaces has a length above zero and passes.
		if(value==null || value.toString().length()==0) {
			String msg = message!=null ? message : "A value is required"; //$NLS-FacesRequiredValidator.Avalueisrequired-1$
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
	 * The state is the message string alone, which restoreState casts back.
	 */
	public Object saveState(FacesContext context) {
		return message;
	}
	public void restoreState(FacesContext context, Object state) {
		message = (String)state;
	}
}
