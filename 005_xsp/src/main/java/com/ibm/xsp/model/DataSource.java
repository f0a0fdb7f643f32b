package com.ibm.xsp.model;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * Data source attached to a component of a page, published under its var names.
 */
public interface DataSource {
	public UIComponent getComponent();
	public void setComponent(UIComponent component);
	public String getVar();
	public boolean isReadonly();
	/**
	 * This is the value published under the var name for the page's expressions.
	 */
	public Object getDataObject();
	/** Saves the data; returns false when the save was refused. */
	public boolean save(FacesContext context, boolean validate);
}
