/*
 * Adds display settings (caption, cell padding and spacing, styles, target, text direction,
 * language, role and the column header switch) to what the parent class provides. Each getter
 * returns the local field when set and otherwise evaluates the value binding of the same name.
 * saveState and restoreState carry the eleven local fields across requests at fixed array
 * positions after the parent's state.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIViewPanel;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspViewPanel extends UIViewPanel {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.ViewPanel"; //$NON-NLS-1$

	private String caption;
	private String captionStyleClass;
	private String cellpadding;
	private String cellspacing;
	private String dir;
	private String lang;
	private String role;
	private String target;
	private String viewStyle;
	private String viewStyleClass;
	/**
	 * Kept as a Boolean rather than a boolean so that null can mean not set locally, letting the
	 * binding and then the default take over.
	 */
	private Boolean showColumnHeader;

	public String getCaption() {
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
	public String getRole() {
		if (role != null) return role;
		ValueBinding vb = getValueBinding("role"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getTarget() {
		if (target != null) return target;
		ValueBinding vb = getValueBinding("target"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public String getViewStyle() {
		if (viewStyle != null) return viewStyle;
		ValueBinding vb = getValueBinding("viewStyle"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setViewStyle(String viewStyle) {
		this.viewStyle = viewStyle;
	}
	public String getViewStyleClass() {
		if (viewStyleClass != null) return viewStyleClass;
		ValueBinding vb = getValueBinding("viewStyleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setViewStyleClass(String viewStyleClass) {
		this.viewStyleClass = viewStyleClass;
	}
	/**
	 * Resolution order is local field, then binding, then true. For example, with no setter call
	 * and no binding, or with a binding evaluating to null, the result is true; a binding giving
	 * Boolean.FALSE gives false; after setShowColumnHeader(false) the result is false whatever the
	 * binding says.
	 */
	public boolean isShowColumnHeader() {
		if (showColumnHeader != null) return showColumnHeader.booleanValue();
		ValueBinding vb = getValueBinding("showColumnHeader"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return v != null ? v.booleanValue() : true;
	}
	/**
	 * This setter always stores a non-null Boolean, so after any call the binding is no longer
	 * consulted for this property.
	 */
	public void setShowColumnHeader(boolean showColumnHeader) {
		this.showColumnHeader = Boolean.valueOf(showColumnHeader);
	}

	@Override
	public Object saveState(FacesContext context) {
		// showColumnHeader is saved as the Boolean itself, so an unset null survives the round
		// trip and the default of true still applies after restore.
		return new Object[] { super.saveState(context), caption, captionStyleClass, cellpadding, cellspacing, dir, lang, role, target, viewStyle, viewStyleClass, showColumnHeader };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		// Indices 1 to 11 must follow the order used in saveState; the array has twelve elements
		// with the parent's state at index 0.
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		caption = (String)values[1];
		captionStyleClass = (String)values[2];
		cellpadding = (String)values[3];
		cellspacing = (String)values[4];
		dir = (String)values[5];
		lang = (String)values[6];
		role = (String)values[7];
		target = (String)values[8];
		viewStyle = (String)values[9];
		viewStyleClass = (String)values[10];
		showColumnHeader = (Boolean)values[11];
	}
}
