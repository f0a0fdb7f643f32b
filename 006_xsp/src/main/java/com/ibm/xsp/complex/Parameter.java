/*
 * Named parameter whose name and value come from a literal or, when none is set, from a value
 * binding evaluated on each read; its state holds the base class's bindings followed by the two
 * literals.
 */
package com.ibm.xsp.complex;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * A named parameter (of a link, an action, a message...).
 */
public class Parameter extends ValueBindingObjectImpl {

	private String _name;
	private String _value;

	public String getName() {
		if(_name==null) {
			ValueBinding vb = getValueBinding("name"); //$NON-NLS-1$
			if(vb!=null) {
				return (String)vb.getValue(getFacesContext());
			}
		}
		return _name;
	}
	public void setName(String name) {
		this._name = name;
	}

	public String getValue() {
		if(_value==null) {
			ValueBinding vb = getValueBinding("value"); //$NON-NLS-1$
			if(vb!=null) {
				Object v = vb.getValue(getFacesContext());
				return v!=null ? v.toString() : null;
			}
		}
		return _value;
	}
	public void setValue(String value) {
		this._value = value;
	}

	@Override
	public Object saveState(FacesContext context) {
		// Slot order must match restoreState: index 0 is the base state, 1 the name, 2 the value.
		return new Object[] { super.saveState(context), _name, _value };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		_name = (String)values[1];
		_value = (String)values[2];
	}
}
