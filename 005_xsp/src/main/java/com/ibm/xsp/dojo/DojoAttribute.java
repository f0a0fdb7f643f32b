/*
 * Name and value pair, each read first from its field and then from a value binding of the same
 * name, and saved as a three-element array after the parent's state.
 */
package com.ibm.xsp.dojo;

import com.ibm.xsp.complex.ValueBindingObjectImpl;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Extra attribute given to a dojo widget: a name and a value, each possibly bound.
 */
public class DojoAttribute extends ValueBindingObjectImpl {

	private String name;
	private String value;

	public DojoAttribute() {
	}
	/**
	 * Values given here take precedence over any binding registered under "name" or "value",
	 * because the getters check the fields first.
	 */
	public DojoAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		if(name!=null) return name;
		ValueBinding vb = getValueBinding("name"); //$NON-NLS-1$
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		if(value!=null) return value;
		ValueBinding vb = getValueBinding("value"); //$NON-NLS-1$
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), name, value };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		name = (String)values[1];
		value = (String)values[2];
	}
}
