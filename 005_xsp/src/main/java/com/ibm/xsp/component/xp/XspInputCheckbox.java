/*
 * Adds role, style and disabled to the checkbox control. Role and style resolve to the local
 * value, else the binding with the same name, else null, while isDisabled falls back to false. The
 * three values follow the inherited state at indices 1 to 3 of the saved array, and restoreState
 * reads them back in that order.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIInputCheckbox;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspInputCheckbox extends UIInputCheckbox {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.InputCheckbox"; //$NON-NLS-1$

	private String role;
	private String style;
	private Boolean disabled;

	public String getRole() {
		if (role != null) return role;
		ValueBinding vb = getValueBinding("role"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getStyle() {
		if (style != null) return style;
		ValueBinding vb = getValueBinding("style"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	/**
	 * Example: with no local value and a binding that yields null, the result is false; after
	 * setDisabled(true) it is true whatever the binding says.
	 */
	public boolean isDisabled() {
		if (disabled != null) return disabled.booleanValue();
		ValueBinding vb = getValueBinding("disabled"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return v != null ? v.booleanValue() : false;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = Boolean.valueOf(disabled);
	}

	@Override
	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), role, style, disabled };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		role = (String)values[1];
		style = (String)values[2];
		disabled = (Boolean)values[3];
	}
}
