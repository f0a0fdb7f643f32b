package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIColumnEx;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspColumn extends UIColumnEx {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.Column"; //$NON-NLS-1$

	private String style;
	private String styleClass;

	public XspColumn() {
	}

	public String getStyle() {
		if (style != null) return style;
		ValueBinding vb = getValueBinding("style"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setStyle(String style) {
		this.style = style;
	}
	public String getStyleClass() {
		if (styleClass != null) return styleClass;
		ValueBinding vb = getValueBinding("styleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	@Override
	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), style, styleClass };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		style = (String)values[1];
		styleClass = (String)values[2];
	}
}
