/*
 * Command button control with twenty-five string properties (keys, text direction, icon, language,
 * event scripts, styles, role, tab index, title) and a disabled flag. Each is taken from a locally
 * set value or, failing that, from the value binding of the same name. The constructor fixes the
 * renderer type. saveState packs the superclass state and all twenty-six fields into one array,
 * and restoreState unpacks it by position, so both must list the fields in the same order.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UICommandButton;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspCommandButton extends UICommandButton {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.CommandButton"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.Button"; //$NON-NLS-1$

	/**
	 * A null field means no local value, which makes the matching getter fall back to its binding.
	 */
	private String accesskey;
	private String dir;
	private String icon;
	private String iconAlt;
	private String lang;
	private String onblur;
	private String onchange;
	private String onclick;
	private String ondblclick;
	private String onfocus;
	private String onkeydown;
	private String onkeypress;
	private String onkeyup;
	private String onmousedown;
	private String onmousemove;
	private String onmouseout;
	private String onmouseover;
	private String onmouseup;
	private String onselect;
	private String outerStyleClass;
	private String role;
	private String style;
	private String styleClass;
	private String tabindex;
	private String title;
	/**
	 * This is boxed so that null can mean unset, unlike a plain boolean, which would always hide
	 * the binding.
	 */
	private Boolean disabled;

	public XspCommandButton() {
		// Set on creation; a later setRendererType call replaces it.
		setRendererType(RENDERER_TYPE);
	}

	public String getAccesskey() {
		// Every string getter follows this pattern: a non-null local value wins; otherwise the
		// binding is evaluated in the current context on every call, with no caching; with
		// neither, null is returned.
		if (accesskey != null) return accesskey;
		ValueBinding vb = getValueBinding("accesskey"); //$NON-NLS-1$
		// The cast means a binding that yields a non-String value throws ClassCastException rather
		// than being converted.
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	/**
	 * Storing null here clears the local value and lets the binding be used again.
	 */
	public void setAccesskey(String accesskey) {
		this.accesskey = accesskey;
	}
	public String getDir() {
		if (dir != null) return dir;
		ValueBinding vb = getValueBinding("dir"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getIcon() {
		if (icon != null) return icon;
		ValueBinding vb = getValueBinding("icon"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getIconAlt() {
		if (iconAlt != null) return iconAlt;
		ValueBinding vb = getValueBinding("iconAlt"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setIconAlt(String iconAlt) {
		this.iconAlt = iconAlt;
	}
	public String getLang() {
		if (lang != null) return lang;
		ValueBinding vb = getValueBinding("lang"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	/**
	 * Event handler properties such as this one hold script text, which is returned unchanged;
	 * nothing here checks or runs it.
	 */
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
	public String getOndblclick() {
		if (ondblclick != null) return ondblclick;
		ValueBinding vb = getValueBinding("ondblclick"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOndblclick(String ondblclick) {
		this.ondblclick = ondblclick;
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
	public String getOnmousedown() {
		if (onmousedown != null) return onmousedown;
		ValueBinding vb = getValueBinding("onmousedown"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnmousedown(String onmousedown) {
		this.onmousedown = onmousedown;
	}
	public String getOnmousemove() {
		if (onmousemove != null) return onmousemove;
		ValueBinding vb = getValueBinding("onmousemove"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnmousemove(String onmousemove) {
		this.onmousemove = onmousemove;
	}
	public String getOnmouseout() {
		if (onmouseout != null) return onmouseout;
		ValueBinding vb = getValueBinding("onmouseout"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnmouseout(String onmouseout) {
		this.onmouseout = onmouseout;
	}
	public String getOnmouseover() {
		if (onmouseover != null) return onmouseover;
		ValueBinding vb = getValueBinding("onmouseover"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnmouseover(String onmouseover) {
		this.onmouseover = onmouseover;
	}
	public String getOnmouseup() {
		if (onmouseup != null) return onmouseup;
		ValueBinding vb = getValueBinding("onmouseup"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnmouseup(String onmouseup) {
		this.onmouseup = onmouseup;
	}
	public String getOnselect() {
		if (onselect != null) return onselect;
		ValueBinding vb = getValueBinding("onselect"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnselect(String onselect) {
		this.onselect = onselect;
	}
	/**
	 * outerStyleClass is a separate property from styleClass below; the two are stored and saved
	 * independently.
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
	 * The tab index is kept as a String and is not parsed, so any text passes through to whoever
	 * reads it.
	 */
	public String getTabindex() {
		if (tabindex != null) return tabindex;
		ValueBinding vb = getValueBinding("tabindex"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTabindex(String tabindex) {
		this.tabindex = tabindex;
	}
	public String getTitle() {
		if (title != null) return title;
		ValueBinding vb = getValueBinding("title"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isDisabled() {
		// The order is the local value, then a Boolean binding, then false. With no setting and no
		// binding, the button is not disabled.
		if (disabled != null) return disabled.booleanValue();
		ValueBinding vb = getValueBinding("disabled"); //$NON-NLS-1$
		// A binding that evaluates to null also ends in false; a non-Boolean value throws
		// ClassCastException.
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return v != null ? v.booleanValue() : false;
	}
	/**
	 * Once this is called, the local flag is non-null and hides any disabled binding; this setter
	 * cannot make it unset again.
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = Boolean.valueOf(disabled);
	}

	@Override
	public Object saveState(FacesContext context) {
		// The array has 27 entries: index 0 is the superclass state, 1 to 25 are the string fields
		// in declaration order and 26 is the disabled flag. Adding a property means appending it
		// here and reading it at the same index in restoreState.
		return new Object[] { super.saveState(context), accesskey, dir, icon, iconAlt, lang, onblur, onchange, onclick, ondblclick, onfocus, onkeydown, onkeypress, onkeyup, onmousedown, onmousemove, onmouseout, onmouseover, onmouseup, onselect, outerStyleClass, role, style, styleClass, tabindex, title, disabled };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		// The superclass state comes first, as saveState wrote it at index 0.
		super.restoreState(context, values[0]);
		// Each index below must match the position used in saveState; a shifted index would load a
		// value into the wrong property or fail the cast.
		accesskey = (String)values[1];
		dir = (String)values[2];
		icon = (String)values[3];
		iconAlt = (String)values[4];
		lang = (String)values[5];
		onblur = (String)values[6];
		onchange = (String)values[7];
		onclick = (String)values[8];
		ondblclick = (String)values[9];
		onfocus = (String)values[10];
		onkeydown = (String)values[11];
		onkeypress = (String)values[12];
		onkeyup = (String)values[13];
		onmousedown = (String)values[14];
		onmousemove = (String)values[15];
		onmouseout = (String)values[16];
		onmouseover = (String)values[17];
		onmouseup = (String)values[18];
		onselect = (String)values[19];
		outerStyleClass = (String)values[20];
		role = (String)values[21];
		style = (String)values[22];
		styleClass = (String)values[23];
		tabindex = (String)values[24];
		title = (String)values[25];
		// This may be null, meaning disabled was never set locally before saving.
		disabled = (Boolean)values[26];
	}
}
