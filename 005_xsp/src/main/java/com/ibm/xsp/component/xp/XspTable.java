/*
 * Table markup control holding thirty string properties: layout values such as alignment, border,
 * caption, cell padding and spacing, summary and width; handlers named after HTML event
 * attributes; and general ones like style, role, title and tab index. Each getter returns the
 * local value when one has been set and otherwise evaluates the same-named value binding on each
 * call, giving null if there is no binding. No property is converted, defaulted or validated in
 * this class. saveState packs all of them with the superclass state into one 31-slot array, which
 * restoreState unpacks by position.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIComponentTag;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspTable extends UIComponentTag {

	/**
	 * Component and renderer types share one id string; the constructor applies RENDERER_TYPE.
	 */
	public static final String COMPONENT_TYPE = "com.ibm.xsp.Table"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.Table"; //$NON-NLS-1$

	/**
	 * Each field stores only what was set locally. Null stands for not set, so a local null can
	 * never hide a binding.
	 */
	private String accesskey;
	private String align;
	/**
	 * border, cellpadding, cellspacing, tabindex and width are kept as strings, so a value like
	 * "2" or "50%" is stored as written, with no numeric check.
	 */
	private String border;
	private String caption;
	private String captionStyleClass;
	private String cellpadding;
	private String cellspacing;
	private String dir;
	private String lang;
	/**
	 * The on-prefixed fields correspond to the HTML event attributes of the same names and, like
	 * the rest, can come from a local value or a binding.
	 */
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
	private String role;
	private String style;
	private String styleClass;
	private String summary;
	private String tabindex;
	private String title;
	private String width;

	/**
	 * Runs for every instance, whether the framework or code creates it, so each starts with
	 * RENDERER_TYPE.
	 */
	public XspTable() {
		setRendererType(RENDERER_TYPE);
	}

	public String getAccesskey() {
		// A set value, even "", returns before the binding is looked up, so a binding has no
		// effect until the field is set back to null.
		if (accesskey != null) return accesskey;
		ValueBinding vb = getValueBinding("accesskey"); //$NON-NLS-1$
		// The binding result is cast to String; a binding yielding a non-String value throws
		// ClassCastException here instead of being converted.
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setAccesskey(String accesskey) {
		this.accesskey = accesskey;
	}
	public String getAlign() {
		if (align != null) return align;
		ValueBinding vb = getValueBinding("align"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setAlign(String align) {
		this.align = align;
	}
	public String getBorder() {
		// A binding can supply a computed border such as "1"; it is re-evaluated on each call, so
		// a changed bean value shows on the next read.
		if (border != null) return border;
		ValueBinding vb = getValueBinding("border"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setBorder(String border) {
		this.border = border;
	}
	public String getCaption() {
		// caption and captionStyleClass are separate properties; each falls back only to its own
		// binding.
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
	public String getCellpadding() {
		if (cellpadding != null) return cellpadding;
		ValueBinding vb = getValueBinding("cellpadding"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setCellpadding(String cellpadding) {
		this.cellpadding = cellpadding;
	}
	public String getCellspacing() {
		if (cellspacing != null) return cellspacing;
		ValueBinding vb = getValueBinding("cellspacing"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setCellspacing(String cellspacing) {
		this.cellspacing = cellspacing;
	}
	public String getDir() {
		if (dir != null) return dir;
		ValueBinding vb = getValueBinding("dir"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDir(String dir) {
		this.dir = dir;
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
		// Event properties follow the same lookup and return the handler text as stored, unparsed.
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
		// onselect is the last event property; role, style and the rest below use the same lookup.
		if (onselect != null) return onselect;
		ValueBinding vb = getValueBinding("onselect"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnselect(String onselect) {
		this.onselect = onselect;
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
	public String getSummary() {
		if (summary != null) return summary;
		ValueBinding vb = getValueBinding("summary"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getTabindex() {
		// tabindex is not parsed, so "3" and "abc" are both returned as given.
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
	public String getWidth() {
		// width is the last property; its field is written to slot 30 of the state array.
		if (width != null) return width;
		ValueBinding vb = getValueBinding("width"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setWidth(String width) {
		this.width = width;
	}

	@Override
	public Object saveState(FacesContext context) {
		// Slot 0 holds the superclass state and slots 1 to 30 the fields in declaration order,
		// from accesskey at 1 to width at 30. Bindings are not written into this array.
		return new Object[] { super.saveState(context), accesskey, align, border, caption, captionStyleClass, cellpadding, cellspacing, dir, lang, onblur, onchange, onclick, ondblclick, onfocus, onkeydown, onkeypress, onkeyup, onmousedown, onmousemove, onmouseout, onmouseover, onmouseup, onselect, role, style, styleClass, summary, tabindex, title, width };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		// Superclass state comes back from slot 0 first, so inherited properties are in place
		// before the local fields are set.
		super.restoreState(context, values[0]);
		// Indexes must match saveState: onclick sits at 12 in both. Dropping align from saveState
		// alone would move onclick's value to 11, where this method assigns it to onchange.
		accesskey = (String)values[1];
		align = (String)values[2];
		border = (String)values[3];
		caption = (String)values[4];
		captionStyleClass = (String)values[5];
		cellpadding = (String)values[6];
		cellspacing = (String)values[7];
		dir = (String)values[8];
		lang = (String)values[9];
		onblur = (String)values[10];
		onchange = (String)values[11];
		onclick = (String)values[12];
		ondblclick = (String)values[13];
		onfocus = (String)values[14];
		onkeydown = (String)values[15];
		onkeypress = (String)values[16];
		onkeyup = (String)values[17];
		onmousedown = (String)values[18];
		onmousemove = (String)values[19];
		onmouseout = (String)values[20];
		onmouseover = (String)values[21];
		onmouseup = (String)values[22];
		onselect = (String)values[23];
		role = (String)values[24];
		style = (String)values[25];
		styleClass = (String)values[26];
		summary = (String)values[27];
		tabindex = (String)values[28];
		title = (String)values[29];
		// Last read; the array must hold at least 31 entries or this index throws
		// ArrayIndexOutOfBoundsException.
		width = (String)values[30];
	}
}
