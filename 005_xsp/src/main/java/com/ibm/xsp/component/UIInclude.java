/*
 * Holds the name of the page to include, taken from the local value or else from the pageName
 * binding, and keeps the local value across requests in the saved state.
 */
package com.ibm.xsp.component;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Includes the content of another page, named by pageName.
 */
public class UIInclude extends UIPanelEx {

	private String pageName;

	public String getPageName() {
		if(pageName!=null) return pageName;
		ValueBinding vb = getValueBinding("pageName"); //$NON-NLS-1$
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	@Override
	public Object saveState(FacesContext context) {
		// restoreState reads pageName from index 1, after the panel's state.
		return new Object[] { super.saveState(context), pageName };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		pageName = (String)values[1];
	}
}
