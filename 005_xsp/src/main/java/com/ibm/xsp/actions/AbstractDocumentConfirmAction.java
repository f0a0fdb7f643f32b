/*
 * Adds a confirmation message and a client event to a document action, rendered by the same
 * confirm renderer that AbstractConfirmAction uses. Each property comes from its field or, when
 * that is null, from the value binding of the same name.
 */
package com.ibm.xsp.actions;

import com.ibm.xsp.complex.EncodableObject;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Document action asking the user to confirm first, like AbstractConfirmAction.
 */
public abstract class AbstractDocumentConfirmAction extends AbstractDocumentAction implements EncodableObject {

	private String message;
	private String event;

	public String getMessage() {
		return text("message", message); //$NON-NLS-1$
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getEvent() {
		return text("event", event); //$NON-NLS-1$
	}
	public void setEvent(String event) {
		this.event = event;
	}
	/**
	 * A local value, even an empty string, wins over the binding; with neither, null is returned.
	 */
	private String text(String name, String local) {
		if(local!=null) return local;
		ValueBinding vb = getValueBinding(name);
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	/**
	 * Null when the action is not attached to a component.
	 */
	public String getClientId(FacesContext context) {
		UIComponent c = getComponent();
		return c!=null ? c.getClientId(context) : null;
	}

	public void encodeObject(FacesContext context, UIComponent component) throws IOException {
		AbstractConfirmAction.encodeAction(context, component, this, AbstractConfirmAction.CONFIRM_RENDER_TYPE);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Slot 0 holds the parent state (var and base binding data); restoreState reads the slots
		// in the same order.
		return new Object[] { super.saveState(context), message, event };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		message = (String)values[1];
		event = (String)values[2];
	}
}
