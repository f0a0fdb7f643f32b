/*
 * Holds the attributes of a link control and resolves each one when it is read. A non-null local
 * field wins, and otherwise a value binding of the same name is evaluated. Unset strings come back
 * as null, and the escape flag defaults to true. saveState writes the superclass state followed by
 * all thirty fields into a 31-slot array, and restoreState reads them back by the same index. This
 * class keeps no list of extra attributes and never calls setRendererType itself.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIOutputLink;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspOutputLink extends UIOutputLink {

	/**
	 * The only type constant declared in this class; renderer selection is left to whatever the
	 * superclass sets up.
	 */
	public static final String COMPONENT_TYPE = "com.ibm.xsp.OutputLink"; //$NON-NLS-1$

	private String accesskey;
	private String charset;
	private String contentType;
	private String coords;
	private String dir;
	private String hreflang;
	private String lang;
	private String onblur;
	private String onclick;
	private String onfocus;
	private String onkeydown;
	private String onkeypress;
	private String onkeyup;
	private String onmousedown;
	private String onmousemove;
	private String onmouseout;
	private String onmouseover;
	private String onmouseup;
	/**
	 * Resolved like every other string property here, through the field first and then an
	 * "outerStyleClass" binding.
	 */
	private String outerStyleClass;
	private String rel;
	private String rev;
	private String role;
	private String shape;
	private String style;
	private String styleClass;
	private String tabindex;
	private String target;
	private String title;
	private String type;
	/**
	 * Boxed so that null can mean "not set locally". Unlike the Boolean properties of the other
	 * controls here, an unset value resolves to true.
	 */
	private Boolean escape;

	public String getAccesskey() {
		// An empty string counts as set and hides the binding; a binding value that is not a
		// String fails the cast.
		if (accesskey != null) return accesskey;
		ValueBinding vb = getValueBinding("accesskey"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setAccesskey(String accesskey) {
		this.accesskey = accesskey;
	}
	public String getCharset() {
		if (charset != null) return charset;
		ValueBinding vb = getValueBinding("charset"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	public String getContentType() {
		// Binding keys match the property names exactly, including case, so this binding must be
		// registered as contentType.
		if (contentType != null) return contentType;
		ValueBinding vb = getValueBinding("contentType"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getCoords() {
		if (coords != null) return coords;
		ValueBinding vb = getValueBinding("coords"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setCoords(String coords) {
		this.coords = coords;
	}
	public String getDir() {
		if (dir != null) return dir;
		ValueBinding vb = getValueBinding("dir"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getHreflang() {
		if (hreflang != null) return hreflang;
		ValueBinding vb = getValueBinding("hreflang"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setHreflang(String hreflang) {
		this.hreflang = hreflang;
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
	public String getOuterStyleClass() {
		if (outerStyleClass != null) return outerStyleClass;
		ValueBinding vb = getValueBinding("outerStyleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOuterStyleClass(String outerStyleClass) {
		this.outerStyleClass = outerStyleClass;
	}
	public String getRel() {
		if (rel != null) return rel;
		ValueBinding vb = getValueBinding("rel"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRel(String rel) {
		this.rel = rel;
	}
	public String getRev() {
		if (rev != null) return rev;
		ValueBinding vb = getValueBinding("rev"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRev(String rev) {
		this.rev = rev;
	}
	public String getRole() {
		if (role != null) return role;
		ValueBinding vb = getValueBinding("role"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getShape() {
		if (shape != null) return shape;
		ValueBinding vb = getValueBinding("shape"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setShape(String shape) {
		this.shape = shape;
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
		// tabindex is handled as a String, so a bound number would fail the cast instead of being
		// converted.
		if (tabindex != null) return tabindex;
		ValueBinding vb = getValueBinding("tabindex"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTabindex(String tabindex) {
		this.tabindex = tabindex;
	}
	public String getTarget() {
		if (target != null) return target;
		ValueBinding vb = getValueBinding("target"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTarget(String target) {
		this.target = target;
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
	public boolean isEscape() {
		// A set field, true or false, ends the lookup here.
		if (escape != null) return escape.booleanValue();
		ValueBinding vb = getValueBinding("escape"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		// With no binding, or a binding that evaluates to null, escaping stays on; only an
		// explicit false from the field or the binding turns it off.
		return v != null ? v.booleanValue() : true;
	}
	public void setEscape(boolean escape) {
		// After this call the escape binding is never consulted, even when it would return a
		// different value.
		this.escape = Boolean.valueOf(escape);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Slot 0 holds the superclass state and slots 1 to 30 hold the fields in declaration
		// order, ending with escape. Null fields are saved as null, so they fall back to their
		// bindings after a restore. Any new property must take the same slot in both methods.
		return new Object[] { super.saveState(context), accesskey, charset, contentType, coords, dir, hreflang, lang, onblur, onclick, onfocus, onkeydown, onkeypress, onkeyup, onmousedown, onmousemove, onmouseout, onmouseover, onmouseup, outerStyleClass, rel, rev, role, shape, style, styleClass, tabindex, target, title, type, escape };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		// Expects the 31-slot array produced by saveState; a mismatched layout assigns values to
		// the wrong fields or throws on a cast.
		Object[] values = (Object[])state;
		// The superclass state is restored first, from slot 0.
		super.restoreState(context, values[0]);
		accesskey = (String)values[1];
		charset = (String)values[2];
		contentType = (String)values[3];
		coords = (String)values[4];
		dir = (String)values[5];
		hreflang = (String)values[6];
		lang = (String)values[7];
		onblur = (String)values[8];
		onclick = (String)values[9];
		onfocus = (String)values[10];
		onkeydown = (String)values[11];
		onkeypress = (String)values[12];
		onkeyup = (String)values[13];
		onmousedown = (String)values[14];
		onmousemove = (String)values[15];
		onmouseout = (String)values[16];
		onmouseover = (String)values[17];
		onmouseup = (String)values[18];
		outerStyleClass = (String)values[19];
		rel = (String)values[20];
		rev = (String)values[21];
		role = (String)values[22];
		shape = (String)values[23];
		style = (String)values[24];
		styleClass = (String)values[25];
		tabindex = (String)values[26];
		target = (String)values[27];
		title = (String)values[28];
		type = (String)values[29];
		// escape comes back as Boolean or null, and null keeps the default of true through
		// isEscape.
		escape = (Boolean)values[30];
	}
}
