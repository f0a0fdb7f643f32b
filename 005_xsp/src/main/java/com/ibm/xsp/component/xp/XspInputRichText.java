/*
 * Rich text input control with an access key, event scripts, style classes, role, tab index and a
 * disabled flag. String getters return the local field if it is set, otherwise the value of the
 * binding named after the property, otherwise null; isDisabled returns false when nothing is set.
 * saveState stores the inherited state at index 0 and the fourteen fields after it, and
 * restoreState reads the same positions. A new property must therefore be appended to both at the
 * same index.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIInputRichText;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspInputRichText extends UIInputRichText {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.InputRichText"; //$NON-NLS-1$

	/**
	 * Null in any of these fields means unset, which sends the getter to the value binding.
	 */
	private String accesskey;
	private String onblur;
	private String onchange;
	private String onclick;
	private String onfocus;
	private String onkeydown;
	private String onkeypress;
	private String onkeyup;
	private String outerStyleClass;
	private String role;
	private String style;
	private String styleClass;
	/**
	 * Held as a String, so the tab index is passed on as text and no numeric check is made here.
	 */
	private String tabindex;
	/**
	 * Boxed so that an explicit false can be told apart from unset.
	 */
	private Boolean disabled;

	/**
	 * Example: the "accesskey" binding evaluates to "S" and no local value is set, so this returns
	 * "S"; after setAccesskey("K") it returns "K".
	 */
	public String getAccesskey() {
		if (accesskey != null) return accesskey;
		ValueBinding vb = getValueBinding("accesskey"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setAccesskey(String accesskey) {
		this.accesskey = accesskey;
	}
	public String getOnblur() {
		if (onblur != null) return onblur;
		ValueBinding vb = getValueBinding("onblur"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnblur(String onblur) {
		this.onblur = onblur;
	}
	public String getOnchange() {
		if (onchange != null) return onchange;
		ValueBinding vb = getValueBinding("onchange"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnchange(String onchange) {
		this.onchange = onchange;
	}
	public String getOnclick() {
		if (onclick != null) return onclick;
		ValueBinding vb = getValueBinding("onclick"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}
	public String getOnfocus() {
		if (onfocus != null) return onfocus;
		ValueBinding vb = getValueBinding("onfocus"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnfocus(String onfocus) {
		this.onfocus = onfocus;
	}
	public String getOnkeydown() {
		if (onkeydown != null) return onkeydown;
		ValueBinding vb = getValueBinding("onkeydown"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnkeydown(String onkeydown) {
		this.onkeydown = onkeydown;
	}
	public String getOnkeypress() {
		if (onkeypress != null) return onkeypress;
		ValueBinding vb = getValueBinding("onkeypress"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnkeypress(String onkeypress) {
		this.onkeypress = onkeypress;
	}
	public String getOnkeyup() {
		if (onkeyup != null) return onkeyup;
		ValueBinding vb = getValueBinding("onkeyup"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnkeyup(String onkeyup) {
		this.onkeyup = onkeyup;
	}
	/**
	 * This outer style class is separate from styleClass below; each has its own field, binding
	 * name and saved slot (9 and 12).
	 */
	public String getOuterStyleClass() {
		if (outerStyleClass != null) return outerStyleClass;
		ValueBinding vb = getValueBinding("outerStyleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOuterStyleClass(String outerStyleClass) {
		this.outerStyleClass = outerStyleClass;
	}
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
	public String getStyleClass() {
		if (styleClass != null) return styleClass;
		ValueBinding vb = getValueBinding("styleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}
	/**
	 * A binding that yields something other than a String, such as an Integer, fails the cast with
	 * ClassCastException.
	 */
	public String getTabindex() {
		if (tabindex != null) return tabindex;
		ValueBinding vb = getValueBinding("tabindex"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTabindex(String tabindex) {
		this.tabindex = tabindex;
	}
	/**
	 * Three-step fallback: the local flag, then the Boolean from the "disabled" binding, then
	 * false when the binding is absent or evaluates to null.
	 */
	public boolean isDisabled() {
		if (disabled != null) return disabled.booleanValue();
		ValueBinding vb = getValueBinding("disabled"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return v != null ? v.booleanValue() : false;
	}
	/**
	 * Boolean.valueOf makes the field non-null for both true and false, which stops later binding
	 * lookups.
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = Boolean.valueOf(disabled);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Indices: 1 accesskey, 2 to 8 the event scripts from onblur to onkeyup, 9
		// outerStyleClass, 10 role, 11 style, 12 styleClass, 13 tabindex, 14 disabled.
		return new Object[] { super.saveState(context), accesskey, onblur, onchange, onclick, onfocus, onkeydown, onkeypress, onkeyup, outerStyleClass, role, style, styleClass, tabindex, disabled };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		// The superclass state comes first, from index 0. A state array with another layout would
		// put values into the wrong fields or throw.
		super.restoreState(context, values[0]);
		accesskey = (String)values[1];
		onblur = (String)values[2];
		onchange = (String)values[3];
		onclick = (String)values[4];
		onfocus = (String)values[5];
		onkeydown = (String)values[6];
		onkeypress = (String)values[7];
		onkeyup = (String)values[8];
		outerStyleClass = (String)values[9];
		role = (String)values[10];
		style = (String)values[11];
		styleClass = (String)values[12];
		tabindex = (String)values[13];
		disabled = (Boolean)values[14];
	}
}
