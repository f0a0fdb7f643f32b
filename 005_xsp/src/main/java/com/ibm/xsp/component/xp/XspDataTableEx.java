/*
 * Adds two string properties to the table control: a caption and the style class for that caption.
 * Each getter uses the value set locally first, then the value binding of the same name, and
 * returns null when neither exists. saveState and restoreState carry both fields after the
 * inherited state, in one fixed array order.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIDataTable;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspDataTableEx extends UIDataTable {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.DataTableEx"; //$NON-NLS-1$

	private String caption;
	private String captionStyleClass;

	/**
	 * A locally set caption wins even when a binding exists, so after setCaption("x") the binding
	 * is never evaluated.
	 */
	public String getCaption() {
		if (caption != null) return caption;
		ValueBinding vb = getValueBinding("caption"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public String getCaptionStyleClass() {
		if (captionStyleClass != null) return captionStyleClass;
		ValueBinding vb = getValueBinding("captionStyleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setCaptionStyleClass(String captionStyleClass) {
		this.captionStyleClass = captionStyleClass;
	}

	@Override
	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), caption, captionStyleClass };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		caption = (String)values[1];
		captionStyleClass = (String)values[2];
	}
}
