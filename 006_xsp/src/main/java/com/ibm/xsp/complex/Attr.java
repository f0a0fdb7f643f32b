/*
 * Extra markup attribute whose name, value and rendered flag come from a literal set on it or,
 * when none is set, from a value binding evaluated on each call. saveState appends the three
 * literals to the bindings saved by the base class, in the order restoreState reads them back.
 */
package com.ibm.xsp.complex;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * An extra attribute written on the markup of a component.
 */
public class Attr extends ValueBindingObjectImpl {

	private String _name;
	private String _value;
	private Boolean _rendered;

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
				// A non-string value is turned into text; a null value stays null.
				return v!=null ? v.toString() : null;
			}
		}
		return _value;
	}
	public void setValue(String value) {
		this._value = value;
	}

	public boolean isRendered() {
		if(_rendered==null) {
			ValueBinding vb = getValueBinding("rendered"); //$NON-NLS-1$
			if(vb!=null) {
				Object v = vb.getValue(getFacesContext());
				// Anything but Boolean.FALSE, null included, counts as rendered.
				return !Boolean.FALSE.equals(v);
			}
			// With neither a literal nor a binding, the attribute is rendered.
			return true;
		}
		return _rendered.booleanValue();
	}
	public void setRendered(boolean rendered) {
		this._rendered = Boolean.valueOf(rendered);
	}

	@Override
	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), _name, _value, _rendered };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		_name = (String)values[1];
		_value = (String)values[2];
		_rendered = (Boolean)values[3];
	}
}
