/*
 * Holds the HTML attribute settings of a table row and carries them across requests. Each getter
 * returns the locally set field first and, only when that is null, evaluates the value binding
 * registered under the property name in the current FacesContext, so a value given through a
 * setter wins over a bound expression. saveState packs the parent state and the eighteen local
 * fields into one array, and restoreState unpacks them by the same positions, so the two methods
 * must be changed together.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIComponentTag;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspTableRow extends UIComponentTag {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.TableRow"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.TableRow"; //$NON-NLS-1$

	/**
	 * Only values given through the setters are kept in these fields; null means unset, and the
	 * matching getter then falls back on the binding of the same name.
	 */
	private String align;
	private String dir;
	private String lang;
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
	private String role;
	private String style;
	private String styleClass;
	private String title;
	private String valign;

	/**
	 * The renderer type is set at construction, so a new row is drawn by the renderer registered
	 * under RENDERER_TYPE unless a caller changes it afterwards.
	 */
	public XspTableRow() {
		setRendererType(RENDERER_TYPE);
	}

	/**
	 * For example, after setAlign("center") this returns "center" even if an align binding exists;
	 * with the field null and a binding whose value is "left", it returns "left", evaluated again
	 * on every call. The binding result is cast to String, so a binding yielding another type
	 * throws ClassCastException, and no field and no binding gives null.
	 */
	public String getAlign() {
		if (align != null) return align;
		ValueBinding vb = getValueBinding("align"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	/**
	 * Passing null clears the local value, so later reads go back to the binding.
	 */
	public void setAlign(String align) {
		this.align = align;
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
	/**
	 * The event handler properties from here down to onmouseup use the same field-then-binding
	 * lookup as getAlign and return the script text unchanged.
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
	public String getValign() {
		if (valign != null) return valign;
		ValueBinding vb = getValueBinding("valign"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setValign(String valign) {
		this.valign = valign;
	}

	@Override
	public Object saveState(FacesContext context) {
		// Only the local fields are stored, not the results of bindings, so a bound value is
		// evaluated again after restore. The parent's state goes at index 0 and the fields follow
		// in declaration order at indices 1 to 18.
		return new Object[] { super.saveState(context), align, dir, lang, onclick, ondblclick, onkeydown, onkeypress, onkeyup, onmousedown, onmousemove, onmouseout, onmouseover, onmouseup, role, style, styleClass, title, valign };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		// The state is taken to be the 19-element array built by saveState; a property added to
		// one method must be added at the same index in the other, or each later field would
		// receive its neighbour's value.
		Object[] values = (Object[])state;
		// The parent is restored first from index 0, mirroring the order in saveState.
		super.restoreState(context, values[0]);
		align = (String)values[1];
		dir = (String)values[2];
		lang = (String)values[3];
		onclick = (String)values[4];
		ondblclick = (String)values[5];
		onkeydown = (String)values[6];
		onkeypress = (String)values[7];
		onkeyup = (String)values[8];
		onmousedown = (String)values[9];
		onmousemove = (String)values[10];
		onmouseout = (String)values[11];
		onmouseover = (String)values[12];
		onmouseup = (String)values[13];
		role = (String)values[14];
		style = (String)values[15];
		styleClass = (String)values[16];
		title = (String)values[17];
		valign = (String)values[18];
	}
}
