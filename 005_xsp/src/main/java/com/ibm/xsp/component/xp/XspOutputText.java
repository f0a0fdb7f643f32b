/*
 * Holds the display settings of a text output control: content type, inline style, style class,
 * and flags for escaping and for preventing blank output. Each getter prefers a directly set value
 * and otherwise evaluates the value binding of the same name. The two state methods move the local
 * values in one fixed-order array.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIOutputEx;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspOutputText extends UIOutputEx {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.OutputText"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.text"; //$NON-NLS-1$

	private String contentType;
	private String style;
	private String styleClass;
	/**
	 * Boxed flags: null means unset, which lets the getters consult a binding and then apply their
	 * own default.
	 */
	private Boolean escape;
	private Boolean preventBlank;

	public XspOutputText() {
		// Assigns the renderer type declared above so the matching renderer draws this control.
		setRendererType(RENDERER_TYPE);
	}

	public String getContentType() {
		if (contentType != null) return contentType;
		ValueBinding vb = getValueBinding("contentType"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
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
	public boolean isEscape() {
		if (escape != null) return escape.booleanValue();
		ValueBinding vb = getValueBinding("escape"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		// Unlike preventBlank, escaping defaults to true. With no direct value and no binding, or
		// with a binding that yields null, the result is true.
		return v != null ? v.booleanValue() : true;
	}
	public void setEscape(boolean escape) {
		// Storing a Boolean means the escape binding is ignored from here on, until restoreState
		// replaces the field.
		this.escape = Boolean.valueOf(escape);
	}
	public boolean isPreventBlank() {
		if (preventBlank != null) return preventBlank.booleanValue();
		ValueBinding vb = getValueBinding("preventBlank"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return v != null ? v.booleanValue() : false;
	}
	public void setPreventBlank(boolean preventBlank) {
		this.preventBlank = Boolean.valueOf(preventBlank);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Slot order is superclass state, then contentType, style, styleClass, escape and
		// preventBlank; restoreState casts by the same indices.
		return new Object[] { super.saveState(context), contentType, style, styleClass, escape, preventBlank };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		contentType = (String)values[1];
		style = (String)values[2];
		styleClass = (String)values[3];
		escape = (Boolean)values[4];
		preventBlank = (Boolean)values[5];
	}
}
