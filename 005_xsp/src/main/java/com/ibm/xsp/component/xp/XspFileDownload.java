/*
 * Gives the download control its renderer type and a disabled flag. The flag reads a local value,
 * then a "disabled" binding, and defaults to false. It is saved after the inherited state and
 * restored from index 1.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIFileDownload;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspFileDownload extends UIFileDownload {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.FileDownload"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.FileDownload"; //$NON-NLS-1$

	private Boolean disabled;

	public XspFileDownload() {
		setRendererType(RENDERER_TYPE);
	}

	/**
	 * Once setDisabled is called, even with false, the field is non-null and the binding is
	 * ignored from then on.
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
		return new Object[] { super.saveState(context), disabled };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		disabled = (Boolean)values[1];
	}
}
