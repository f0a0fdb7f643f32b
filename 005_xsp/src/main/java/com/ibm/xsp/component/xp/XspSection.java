/*
 * Holds the settings of a section control: header text and header style, access key, tab index,
 * language and direction, a role and title, styling, a type string, a disabled flag, twelve
 * strings named after DOM events, and a list of extra attributes. Each getter returns the directly
 * set value when present and otherwise evaluates the value binding of the same name, so a direct
 * value overrides any expression. saveState and restoreState carry the superclass state and all
 * twenty-five local fields in one array whose indices both methods must share. The attribute list
 * alone passes through StateHolderUtil.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UISection;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspSection extends UISection implements FacesAttrsObject {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.Section"; //$NON-NLS-1$
	/**
	 * This is the same string as COMPONENT_TYPE; the constructor passes it to setRendererType.
	 */
	public static final String RENDERER_TYPE = "com.ibm.xsp.Section"; //$NON-NLS-1$

	/**
	 * Every String field is a local override. Null means unset and lets the getter evaluate the
	 * binding of the same name.
	 */
	private String accesskey;
	private String dir;
	private String header;
	private String headerStyle;
	private String lang;
	/**
	 * The twelve event-named fields are stored and returned as given; nothing in this class parses
	 * or checks their text.
	 */
	private String onblur;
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
	private String role;
	private String style;
	private String styleClass;
	private String tabindex;
	private String title;
	private String type;
	/**
	 * Boxed so that null can mean unset. isDisabled then asks the binding and returns false when
	 * the binding is missing or yields null.
	 */
	private Boolean disabled;
	/**
	 * Extra attributes; this is null until addAttr creates a list or setAttrs supplies one.
	 */
	private List<Attr> attrs;

	public XspSection() {
		// Makes the renderer registered under RENDERER_TYPE draw this section.
		setRendererType(RENDERER_TYPE);
	}

	public String getAccesskey() {
		// Example: with accesskey unset and a binding that yields "k", the getter returns "k".
		// After setAccesskey("x"), it returns "x" and the binding is no longer evaluated.
		if (accesskey != null) return accesskey;
		ValueBinding vb = getValueBinding("accesskey"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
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
	public String getHeader() {
		// The header text follows the same rule, and setting it to null brings back the binding's
		// value.
		if (header != null) return header;
		ValueBinding vb = getValueBinding("header"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public String getHeaderStyle() {
		if (headerStyle != null) return headerStyle;
		ValueBinding vb = getValueBinding("headerStyle"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setHeaderStyle(String headerStyle) {
		this.headerStyle = headerStyle;
	}
	public String getLang() {
		if (lang != null) return lang;
		ValueBinding vb = getValueBinding("lang"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public String getOnblur() {
		if (onblur != null) return onblur;
		// Without a direct value or a binding, the result is null.
		ValueBinding vb = getValueBinding("onblur"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnblur(String onblur) {
		this.onblur = onblur;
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
	public String getTabindex() {
		if (tabindex != null) return tabindex;
		// A binding named tabindex must yield a String; a numeric result makes the cast below
		// throw ClassCastException.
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
	public String getType() {
		if (type != null) return type;
		ValueBinding vb = getValueBinding("type"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isDisabled() {
		if (disabled != null) return disabled.booleanValue();
		ValueBinding vb = getValueBinding("disabled"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		// Returns false when no binding exists and also when the binding evaluates to null.
		return v != null ? v.booleanValue() : false;
	}
	public void setDisabled(boolean disabled) {
		// Stores a Boolean, so the disabled binding is not read again on this instance until
		// restoreState replaces the field.
		this.disabled = Boolean.valueOf(disabled);
	}

	public List<Attr> getAttrs() {
		// Returns the live list, or null when none was set or added. Adding to the returned list
		// changes this component's state.
		return attrs;
	}
	public void setAttrs(List<Attr> attrs) {
		// Stores the given list as it is; passing null clears the attributes.
		this.attrs = attrs;
	}
	public void addAttr(Attr attr) {
		// The list is created on first use, so a section that has no extra attributes keeps attrs
		// null.
		if (attrs == null) attrs = new ArrayList<Attr>();
		attrs.add(attr);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Slot 0 is the superclass state and slots 1 to 24 hold the fields in declaration order,
		// from accesskey to disabled. Slot 25 is the attribute list as StateHolderUtil saves it.
		// restoreState reads these same indices, so any new field must be placed identically in
		// both methods.
		return new Object[] { super.saveState(context), accesskey, dir, header, headerStyle, lang, onblur, onclick, ondblclick, onfocus, onkeydown, onkeypress, onkeyup, onmousedown, onmousemove, onmouseout, onmouseover, onmouseup, role, style, styleClass, tabindex, title, type, disabled, StateHolderUtil.saveList(context, attrs) };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		// The superclass state in slot 0 is restored before any local field.
		super.restoreState(context, values[0]);
		accesskey = (String)values[1];
		dir = (String)values[2];
		header = (String)values[3];
		headerStyle = (String)values[4];
		lang = (String)values[5];
		onblur = (String)values[6];
		onclick = (String)values[7];
		ondblclick = (String)values[8];
		onfocus = (String)values[9];
		onkeydown = (String)values[10];
		onkeypress = (String)values[11];
		onkeyup = (String)values[12];
		onmousedown = (String)values[13];
		onmousemove = (String)values[14];
		onmouseout = (String)values[15];
		onmouseover = (String)values[16];
		onmouseup = (String)values[17];
		role = (String)values[18];
		style = (String)values[19];
		styleClass = (String)values[20];
		tabindex = (String)values[21];
		title = (String)values[22];
		type = (String)values[23];
		disabled = (Boolean)values[24];
		// The attribute list is rebuilt through StateHolderUtil, which also receives this
		// component, rather than being cast straight from the array like the other fields.
		attrs = StateHolderUtil.<Attr>restoreList(context, this, values[25]);
	}
}
