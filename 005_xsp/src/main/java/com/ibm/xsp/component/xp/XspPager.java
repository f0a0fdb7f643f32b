/*
 * Holds the markup and paging settings of a pager control: accessibility and language attributes,
 * styling, a panel position, two flags and a page count. Each getter returns the directly set
 * value when one is present and otherwise evaluates the value binding of the same name, so a set
 * value overrides any expression. saveState packs the superclass state and all twelve local fields
 * into one array, and restoreState unpacks it by the same indices.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIPager;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspPager extends UIPager {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.Pager"; //$NON-NLS-1$
	/**
	 * The constructor assigns this type so that the renderer registered under it draws the pager.
	 */
	public static final String RENDERER_TYPE = "com.ibm.xsp.XPager"; //$NON-NLS-1$

	/**
	 * String settings. A null field is read as unset and sends the getter to the binding of the
	 * same name.
	 */
	private String ariaLabel;
	private String dir;
	private String lang;
	private String outerStyleClass;
	private String panelPosition;
	private String role;
	private String style;
	private String styleClass;
	private String title;
	/**
	 * Boxed so that null means unset. The getters then read the binding and fall back to false.
	 */
	private Boolean alwaysCalculateLast;
	private Boolean partialRefresh;
	/**
	 * Boxed so that null can mark an unset count; getPageCount supplies the fallback.
	 */
	private Integer pageCount;

	public XspPager() {
		setRendererType(RENDERER_TYPE);
	}

	public String getAriaLabel() {
		// The direct value comes first. The binding named ariaLabel is evaluated against the
		// current FacesContext only when no direct value is set, and the result is null if there
		// is no binding.
		if (ariaLabel != null) return ariaLabel;
		ValueBinding vb = getValueBinding("ariaLabel"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setAriaLabel(String ariaLabel) {
		this.ariaLabel = ariaLabel;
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
	public String getOuterStyleClass() {
		if (outerStyleClass != null) return outerStyleClass;
		ValueBinding vb = getValueBinding("outerStyleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOuterStyleClass(String outerStyleClass) {
		this.outerStyleClass = outerStyleClass;
	}
	public String getPanelPosition() {
		if (panelPosition != null) return panelPosition;
		ValueBinding vb = getValueBinding("panelPosition"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setPanelPosition(String panelPosition) {
		this.panelPosition = panelPosition;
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
	public boolean isAlwaysCalculateLast() {
		if (alwaysCalculateLast != null) return alwaysCalculateLast.booleanValue();
		ValueBinding vb = getValueBinding("alwaysCalculateLast"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		// Returns false when there is no binding or when the binding evaluates to null.
		return v != null ? v.booleanValue() : false;
	}
	public void setAlwaysCalculateLast(boolean alwaysCalculateLast) {
		this.alwaysCalculateLast = Boolean.valueOf(alwaysCalculateLast);
	}
	public boolean isPartialRefresh() {
		if (partialRefresh != null) return partialRefresh.booleanValue();
		ValueBinding vb = getValueBinding("partialRefresh"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return v != null ? v.booleanValue() : false;
	}
	public void setPartialRefresh(boolean partialRefresh) {
		this.partialRefresh = Boolean.valueOf(partialRefresh);
	}
	public int getPageCount() {
		if (pageCount != null) return pageCount.intValue();
		ValueBinding vb = getValueBinding("pageCount"); //$NON-NLS-1$
		// The value is read as a Number, so a binding that yields Long, Integer or another Number
		// subclass all work. For example, a Long of 10 becomes 10 through intValue. A Long beyond
		// int range is truncated by intValue.
		Number v = vb != null ? (Number)vb.getValue(getFacesContext()) : null;
		// Integer.MIN_VALUE comes back when no count was set and the binding is absent or yields
		// null. Callers comparing the result with 0 must allow for this negative value.
		return v != null ? v.intValue() : Integer.MIN_VALUE;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = Integer.valueOf(pageCount);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Slots 1 to 12 follow field declaration order after the superclass state in slot 0.
		// restoreState casts each slot back by position, so both lists must change together.
		return new Object[] { super.saveState(context), ariaLabel, dir, lang, outerStyleClass, panelPosition, role, style, styleClass, title, alwaysCalculateLast, partialRefresh, pageCount };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		ariaLabel = (String)values[1];
		dir = (String)values[2];
		lang = (String)values[3];
		outerStyleClass = (String)values[4];
		panelPosition = (String)values[5];
		role = (String)values[6];
		style = (String)values[7];
		styleClass = (String)values[8];
		title = (String)values[9];
		alwaysCalculateLast = (Boolean)values[10];
		partialRefresh = (Boolean)values[11];
		// Needs an Integer in this slot, which saveState supplies because pageCount is only
		// assigned through Integer.valueOf or this restore.
		pageCount = (Integer)values[12];
	}
}
