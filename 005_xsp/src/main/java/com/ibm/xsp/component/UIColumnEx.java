/*
 * Adds header and footer cell classes to a table column. Each getter returns the value set locally
 * or, when none is set, evaluates the value binding of the same name. The locally set values
 * travel with the column's saved state.
 */
package com.ibm.xsp.component;

import javax.faces.component.UIColumn;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Column of the extended data tables, with the classes of its header and footer cells.
 */
public class UIColumnEx extends UIColumn {

	private String headerClass;
	private String footerClass;

	public String getHeaderClass() {
		return text("headerClass", headerClass); //$NON-NLS-1$
	}
	public void setHeaderClass(String headerClass) {
		this.headerClass = headerClass;
	}
	public String getFooterClass() {
		return text("footerClass", footerClass); //$NON-NLS-1$
	}
	public void setFooterClass(String footerClass) {
		this.footerClass = footerClass;
	}
	/**
	 * A local value wins over the binding, and with neither the result is null; setting a property
	 * back to null lets its binding apply again.
	 */
	private String text(String name, String local) {
		if(local!=null) return local;
		ValueBinding vb = getValueBinding(name);
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}

	@Override
	public Object saveState(FacesContext context) {
		// restoreState reads this array by position: UIColumn's own state first, then headerClass,
		// then footerClass.
		return new Object[] { super.saveState(context), headerClass, footerClass };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		headerClass = (String)values[1];
		footerClass = (String)values[2];
	}
}
