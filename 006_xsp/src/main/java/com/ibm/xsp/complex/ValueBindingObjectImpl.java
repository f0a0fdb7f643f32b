/*
 * Base for complex property values: keeps a map of value bindings by property name and the owning
 * component, and saves only the bindings as state. restoreState passes the component currently set
 * to the restore of the bindings, so it uses whichever component was set before that call.
 */
package com.ibm.xsp.complex;

import com.ibm.xsp.binding.ComponentBindingObject;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Base of the complex values: holds the value bindings of the properties and the component the
 * value belongs to, and saves both.
 */
public class ValueBindingObjectImpl implements ValueBindingObject, ComponentBindingObject, StateHolder {

	private Map<String,ValueBinding> _valueBindings;
	/**
	 * Marked transient, so Java serialization leaves the component out.
	 */
	private transient UIComponent _component;
	private boolean _transient;

	public ValueBinding getValueBinding(String name) {
		return _valueBindings!=null ? _valueBindings.get(name) : null;
	}

	public void setValueBinding(String name, ValueBinding binding) {
		// The map is created on the first set, even when that call only removes a binding;
		// getValueBinding treats a missing map as having no bindings.
		if(_valueBindings==null) {
			_valueBindings = new HashMap<String,ValueBinding>(4);
		}
		// A null binding removes the property's binding instead of storing null.
		if(binding!=null) {
			_valueBindings.put(name, binding);
		} else {
			_valueBindings.remove(name);
		}
	}

	public UIComponent getComponent() {
		return _component;
	}

	public void setComponent(UIComponent component) {
		this._component = component;
	}

	public FacesContext getFacesContext() {
		return FacesContext.getCurrentInstance();
	}

	public boolean isTransient() {
		return _transient;
	}

	public void setTransient(boolean transientFlag) {
		this._transient = transientFlag;
	}

	public Object saveState(FacesContext context) {
		return StateHolderUtil.saveValueBindings(context, _valueBindings);
	}

	public void restoreState(FacesContext context, Object state) {
		_valueBindings = StateHolderUtil.restoreValueBindings(context, _component, state);
	}
}
