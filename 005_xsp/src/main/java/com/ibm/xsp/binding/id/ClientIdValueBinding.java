/*
 * Resolves an id expression to the rendered client id of a matching component, searching from the
 * binding's component, or from the view root when the binding has none. Writing always fails, and
 * the type is always String. The expression is kept in the saved state, so the binding works again
 * after the view is restored.
 */
package com.ibm.xsp.binding.id;

import com.ibm.xsp.binding.ValueBindingEx;
import com.ibm.xsp.exception.EvaluationExceptionEx;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.ValueBindingUtil;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.PropertyNotFoundException;

/**
 * Read-only binding #{id:name}: the client id of the component with that id, searched from the
 * binding's component (else the view root); null when none matches.
 */
public class ClientIdValueBinding extends ValueBindingEx {

	private String _expression;

	/**
	 * Used when state is restored; the expression stays null until restoreState sets it.
	 */
	public ClientIdValueBinding() {
	}

	public ClientIdValueBinding(String expression) {
		_expression = expression;
	}

	public Object getValue(FacesContext context) throws EvaluationException, PropertyNotFoundException {
		UIComponent component = getComponent();
		if (component == null) {
			component = context.getViewRoot();
		}
		// When no component matches, the value is null rather than an error.
		UIComponent found = FacesUtil.getComponentFor(component, _expression);
		return found != null ? found.getClientId(context) : null;
	}

	public void setValue(FacesContext context, Object value) throws EvaluationException, PropertyNotFoundException {
		throw new EvaluationExceptionEx("The client id binding " + getExpressionString() + " is read-only", this);
	}

	public boolean isReadOnly(FacesContext context) {
		return true;
	}

	public Class getType(FacesContext context) {
		return String.class;
	}

	public String getExpressionString() {
		return ValueBindingUtil.getExpressionString(ClientIdBindingFactory.ID, _expression, 1);
	}

	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), _expression };
	}

	public void restoreState(FacesContext context, Object value) {
		Object[] state = (Object[]) value;
		super.restoreState(context, state[0]);
		_expression = (String) state[1];
	}
}
