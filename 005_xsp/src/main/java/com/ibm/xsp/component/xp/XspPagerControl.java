/*
 * Holds the markup settings of a pager control: alternate text, an image, language and direction,
 * a role, a tab index, a title, an inline style and four style classes. Every getter returns the
 * directly set string when it is not null and otherwise evaluates the value binding of the same
 * name, returning null when neither exists. saveState and restoreState move the twelve local
 * fields in one array whose slot order both methods share.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIPagerControl;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspPagerControl extends UIPagerControl {

	/**
	 * Only a component type is declared; this class sets no renderer type of its own.
	 */
	public static final String COMPONENT_TYPE = "com.ibm.xsp.PagerControl"; //$NON-NLS-1$

	/**
	 * Each field is a local override; null leaves the binding of the same name in charge.
	 */
	private String alt;
	private String currentStyleClass;
	private String dir;
	private String firstStyleClass;
	private String image;
	private String lang;
	private String lastStyleClass;
	private String role;
	private String style;
	private String styleClass;
	/**
	 * Kept as a String rather than a number, so a binding for tabindex must also yield a String,
	 * or the cast in getTabindex throws ClassCastException.
	 */
	private String tabindex;
	private String title;

	public String getAlt() {
		// Calling setAlt(null) hands control back to the binding named alt.
		if (alt != null) return alt;
		ValueBinding vb = getValueBinding("alt"); //$NON-NLS-1$
		// The binding is evaluated again on every call, since nothing here caches its result.
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setAlt(String alt) {
		this.alt = alt;
	}
	public String getCurrentStyleClass() {
		if (currentStyleClass != null) return currentStyleClass;
		ValueBinding vb = getValueBinding("currentStyleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setCurrentStyleClass(String currentStyleClass) {
		this.currentStyleClass = currentStyleClass;
	}
	public String getDir() {
		if (dir != null) return dir;
		ValueBinding vb = getValueBinding("dir"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getFirstStyleClass() {
		if (firstStyleClass != null) return firstStyleClass;
		ValueBinding vb = getValueBinding("firstStyleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setFirstStyleClass(String firstStyleClass) {
		this.firstStyleClass = firstStyleClass;
	}
	public String getImage() {
		if (image != null) return image;
		ValueBinding vb = getValueBinding("image"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getLang() {
		if (lang != null) return lang;
		ValueBinding vb = getValueBinding("lang"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public String getLastStyleClass() {
		if (lastStyleClass != null) return lastStyleClass;
		ValueBinding vb = getValueBinding("lastStyleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setLastStyleClass(String lastStyleClass) {
		this.lastStyleClass = lastStyleClass;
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

	@Override
	public Object saveState(FacesContext context) {
		// The superclass state comes first, then alt through title in declaration order.
		// restoreState reads slots 1 to 12 in this same order.
		return new Object[] { super.saveState(context), alt, currentStyleClass, dir, firstStyleClass, image, lang, lastStyleClass, role, style, styleClass, tabindex, title };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		// The superclass restores from slot 0 before the local fields are overwritten.
		super.restoreState(context, values[0]);
		alt = (String)values[1];
		currentStyleClass = (String)values[2];
		dir = (String)values[3];
		firstStyleClass = (String)values[4];
		image = (String)values[5];
		lang = (String)values[6];
		lastStyleClass = (String)values[7];
		role = (String)values[8];
		style = (String)values[9];
		styleClass = (String)values[10];
		tabindex = (String)values[11];
		title = (String)values[12];
	}
}
