package com.ibm.xsp.actions;

import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.complex.EncodableObject;
import com.ibm.xsp.render.ActionRenderer;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;
import javax.faces.render.Renderer;

/**
 * Action asking the user to confirm before the page is submitted: its client part is written by
 * the action renderer registered under its render type.
 */
public abstract class AbstractConfirmAction extends MethodBindingEx implements EncodableObject {

	/** Family of the action renderers in the render kit. */
	public static final String ACTION_FAMILY = "com.ibm.xsp.actions"; //$NON-NLS-1$
	/**
	 * Render type looked up in ACTION_FAMILY when the action is encoded.
	 */
	public static final String CONFIRM_RENDER_TYPE = "com.ibm.xsp.actions.Confirm"; //$NON-NLS-1$

	private String message;
	private String event;

	public String getMessage() {
		return text("message", message); //$NON-NLS-1$
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/** The client event that asks for the confirmation. */
	public String getEvent() {
		return text("event", event); //$NON-NLS-1$
	}
	public void setEvent(String event) {
		this.event = event;
	}
	/**
	 * A value set locally wins over the value binding of the same name; with neither, null.
	 */
	private String text(String name, String local) {
		if(local!=null) return local;
		ValueBinding vb = getValueBinding(name);
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}

	/** Id naming the client script of the action: the client id of its component. */
	public String getClientId(FacesContext context) {
		// Null when the action is attached to no component.
		UIComponent c = getComponent();
		return c!=null ? c.getClientId(context) : null;
	}

	public void encodeObject(FacesContext context, UIComponent component) throws IOException {
		encodeAction(context, component, this, CONFIRM_RENDER_TYPE);
	}
	/**
	 * Shared with AbstractDocumentConfirmAction. When the render kit has no ActionRenderer for the
	 * type, nothing is written.
	 */
	static void encodeAction(FacesContext context, UIComponent component, MethodBinding action, String renderType) {
		Renderer r = context.getRenderKit().getRenderer(ACTION_FAMILY, renderType);
		if(r instanceof ActionRenderer) {
			((ActionRenderer)r).encodeAction(context, component, action);
		}
	}

	@Override
	public Object saveState(FacesContext context) {
		// Layout [parent state, message, event] must match restoreState; a subclass puts this
		// array at element 0 of its own.
		return new Object[] { super.saveState(context), message, event };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		// Only the local values come back here; their value bindings are restored by the parent
		// state.
		message = (String)values[1];
		event = (String)values[2];
	}
}
