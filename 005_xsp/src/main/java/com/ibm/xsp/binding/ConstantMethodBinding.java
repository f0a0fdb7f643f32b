/*
 * Method binding whose invocation ignores its parameters and always returns the stored outcome
 * string, which also serves as its expression text.
 */
package com.ibm.xsp.binding;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;

/**
 * Method binding returning a fixed outcome.
 */
public class ConstantMethodBinding extends MethodBindingEx {

	private String _outcome;

	/**
	 * State saving needs this constructor to build the object before restoreState is called; the
	 * outcome stays null until then.
	 */
	public ConstantMethodBinding() {
	}

	public ConstantMethodBinding(String outcome) {
		_outcome = outcome;
	}

	public Object invoke(FacesContext context, Object[] params) throws EvaluationException, MethodNotFoundException {
		return _outcome;
	}

	public Class getType(FacesContext context) throws MethodNotFoundException {
		return String.class;
	}

	public String getExpressionString() {
		return _outcome;
	}

	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), _outcome };
	}

	public void restoreState(FacesContext context, Object value) {
		// Slot 0 is the base binding state and slot 1 the outcome.
		Object[] state = (Object[]) value;
		super.restoreState(context, state[0]);
		_outcome = (String) state[1];
	}
}
