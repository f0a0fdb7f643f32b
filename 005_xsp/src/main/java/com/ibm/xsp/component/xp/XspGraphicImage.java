/*
 * Image control that carries HTML-style attributes (alt text, sizes, event scripts, styling, image
 * map) and a list of extra Attr entries. Each string getter returns the locally set field if it is
 * non-null, else the value of the binding with the same name, else null; isIsmap defaults to
 * false. The constructor fixes the renderer type, and saveState and restoreState move every field
 * through one Object array whose positions must match on both sides. The class also reports its
 * style kit family through ThemeControl.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIGraphic;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspGraphicImage extends UIGraphic implements ThemeControl, FacesAttrsObject {

	/**
	 * The component type and the renderer type differ here: "com.ibm.xsp.Image" names the
	 * component and "com.ibm.xsp.ImageEx" names the renderer.
	 */
	public static final String COMPONENT_TYPE = "com.ibm.xsp.Image"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.ImageEx"; //$NON-NLS-1$

	/**
	 * Each property field is null until it is set, and null sends its getter on to the value
	 * binding.
	 */
	private String alt;
	private String dir;
	private String height;
	private String lang;
	private String longdesc;
	private String onclick;
	private String ondblclick;
	private String onkeydown;
	private String onkeypress;
	private String onkeyup;
	private String onmousedown;
	private String onmousemove;
	private String onmouseout;
	private String onmouseover;
	private String onmouseup;
	private String onblur;
	private String role;
	private String style;
	private String styleClass;
	private String title;
	private String usemap;
	private String width;
	/**
	 * Boxed rather than primitive so that null can mean unset; a primitive false could not be told
	 * apart from an explicit false.
	 */
	private Boolean ismap;
	/**
	 * Extra attributes kept as a list that stays null until setAttrs or addAttr supplies one.
	 */
	private List<Attr> attrs;

	/**
	 * Setting the renderer type in the constructor means each new instance starts with it; a later
	 * setRendererType call can still replace it.
	 */
	public XspGraphicImage() {
		setRendererType(RENDERER_TYPE);
	}

	/**
	 * Example: with alt unset and a binding that returns "Logo", this returns "Logo"; after
	 * setAlt("Photo") it returns "Photo" without evaluating the binding.
	 */
	public String getAlt() {
		if (alt != null) return alt;
		ValueBinding vb = getValueBinding("alt"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	/**
	 * Passing null clears the local value, so the getter consults the binding again.
	 */
	public void setAlt(String alt) {
		this.alt = alt;
	}
	public String getDir() {
		if (dir != null) return dir;
		ValueBinding vb = getValueBinding("dir"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getHeight() {
		if (height != null) return height;
		ValueBinding vb = getValueBinding("height"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getLang() {
		if (lang != null) return lang;
		ValueBinding vb = getValueBinding("lang"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public String getLongdesc() {
		if (longdesc != null) return longdesc;
		ValueBinding vb = getValueBinding("longdesc"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setLongdesc(String longdesc) {
		this.longdesc = longdesc;
	}
	/**
	 * The event-script strings follow the same local-then-binding rule and are returned as given.
	 * A binding value that is not a String throws ClassCastException at the cast.
	 */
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
	public String getOnblur() {
		if (onblur != null) return onblur;
		ValueBinding vb = getValueBinding("onblur"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOnblur(String onblur) {
		this.onblur = onblur;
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
	public String getTitle() {
		if (title != null) return title;
		ValueBinding vb = getValueBinding("title"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUsemap() {
		if (usemap != null) return usemap;
		ValueBinding vb = getValueBinding("usemap"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setUsemap(String usemap) {
		this.usemap = usemap;
	}
	public String getWidth() {
		if (width != null) return width;
		ValueBinding vb = getValueBinding("width"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setWidth(String width) {
		this.width = width;
	}
	/**
	 * Resolves in three steps: the local Boolean, then a Boolean from the "ismap" binding, then
	 * false when the binding is absent or yields null.
	 */
	public boolean isIsmap() {
		if (ismap != null) return ismap.booleanValue();
		ValueBinding vb = getValueBinding("ismap"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return v != null ? v.booleanValue() : false;
	}
	/**
	 * Stores Boolean.valueOf, so even setIsmap(false) makes the field non-null and stops the
	 * binding from being read.
	 */
	public void setIsmap(boolean ismap) {
		this.ismap = Boolean.valueOf(ismap);
	}

	/**
	 * May return null when no attributes were ever added. The field itself is returned, so a
	 * caller that modifies the list changes this control's attributes.
	 */
	public List<Attr> getAttrs() {
		return attrs;
	}
	public void setAttrs(List<Attr> attrs) {
		this.attrs = attrs;
	}
	/**
	 * Creates the list on first use, so a control with no extra attributes keeps a null list.
	 */
	public void addAttr(Attr attr) {
		if (attrs == null) attrs = new ArrayList<Attr>();
		attrs.add(attr);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Layout: index 0 holds the inherited state, 1 to 22 the string fields in declaration
		// order from alt to width, 23 ismap, and 24 the attrs list as converted by
		// StateHolderUtil.saveList.
		return new Object[] { super.saveState(context), alt, dir, height, lang, longdesc, onclick, ondblclick, onkeydown, onkeypress, onkeyup, onmousedown, onmousemove, onmouseout, onmouseover, onmouseup, onblur, role, style, styleClass, title, usemap, width, ismap, StateHolderUtil.saveList(context, attrs) };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		// The state must be the array built by saveState. A shorter array throws
		// ArrayIndexOutOfBoundsException, and any shift in order puts values into the wrong
		// fields.
		Object[] values = (Object[])state;
		// The superclass state is restored first from index 0, before this class reads its own
		// slots.
		super.restoreState(context, values[0]);
		alt = (String)values[1];
		dir = (String)values[2];
		height = (String)values[3];
		lang = (String)values[4];
		longdesc = (String)values[5];
		onclick = (String)values[6];
		ondblclick = (String)values[7];
		onkeydown = (String)values[8];
		onkeypress = (String)values[9];
		onkeyup = (String)values[10];
		onmousedown = (String)values[11];
		onmousemove = (String)values[12];
		onmouseout = (String)values[13];
		onmouseover = (String)values[14];
		onmouseup = (String)values[15];
		onblur = (String)values[16];
		role = (String)values[17];
		style = (String)values[18];
		styleClass = (String)values[19];
		title = (String)values[20];
		usemap = (String)values[21];
		width = (String)values[22];
		ismap = (Boolean)values[23];
		// The list is rebuilt through StateHolderUtil.restoreList with this control passed along,
		// mirroring saveList at index 24.
		attrs = StateHolderUtil.<Attr>restoreList(context, this, values[24]);
	}

	/**
	 * Returns the fixed family "Image" no matter how the control is configured.
	 */
	public String getStyleKitFamily() {
		return "Image"; //$NON-NLS-1$
	}
}
