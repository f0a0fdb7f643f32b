/*
 * Output component that names an html filter for its text. getHtmlFilterName returns the
 * htmlFilter set locally or bound, and otherwise the result of getDefaultHtmlFilter, which returns
 * null here and can be overridden. Its theme family is Text.
 */
package com.ibm.xsp.component;

import com.ibm.xsp.stylekit.ThemeControl;

import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Output whose text goes through an html filter before it is written.
 */
public class UIOutputEx extends UIOutput implements ThemeControl, FacesOutputFiltering {

	private String htmlFilter;

	public String getStyleKitFamily() {
		return "Text"; //$NON-NLS-1$
	}

	public String getHtmlFilter() {
		if(htmlFilter!=null) return htmlFilter;
		ValueBinding vb = getValueBinding("htmlFilter"); //$NON-NLS-1$
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setHtmlFilter(String htmlFilter) {
		this.htmlFilter = htmlFilter;
	}
	public String getDefaultHtmlFilter() {
		return null;
	}
	/**
	 * With no filter set or bound and a null default, the name is null.
	 */
	public String getHtmlFilterName() {
		String f = getHtmlFilter();
		return f!=null ? f : getDefaultHtmlFilter();
	}

	@Override
	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), htmlFilter };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		htmlFilter = (String)values[1];
	}
}
