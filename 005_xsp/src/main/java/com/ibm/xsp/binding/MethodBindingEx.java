package com.ibm.xsp.binding;

import com.ibm.xsp.complex.ValueBindingObject;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;

/**
 * Method binding (a simple action, a script) that knows the component it runs for, the names of
 * its parameters and the id of its source; its properties may be computed by value bindings. All
 * are saved with the view state (the component by its restore id).
 */
public abstract class MethodBindingEx extends MethodBinding implements StateHolder, ComponentBindingObject, ValueBindingObject {

	/**
	 * When false (no script debugging), bindings keep no source reference id.
	 */
	public static boolean ENABLE_SOURCEID = true;

	private UIComponent _component;
	private String[] _paramNames;
	private String _sourceReferenceId;
	private boolean _transient;
	private Map<String, ValueBinding> _valueBindings;

	public UIComponent getComponent() {
		return _component;
	}

	public void setComponent(UIComponent component) {
		_component = component;
	}

	public ValueBinding getValueBinding(String name) {
		// Null when no binding of that name was set.
		return _valueBindings != null ? _valueBindings.get(name) : null;
	}

	public void setValueBinding(String name, ValueBinding binding) {
		if (_valueBindings == null) {
			// Created with the first binding only.
			_valueBindings = new HashMap<String, ValueBinding>(5);
		}
		_valueBindings.put(name, binding);
	}

	protected FacesContext getFacesContext() {
		// The current thread's faces context; null outside a request.
		return FacesContext.getCurrentInstance();
	}

	public String[] getParamNames() {
		return _paramNames;
	}

	public void setParamNames(String[] paramNames) {
		_paramNames = paramNames;
	}

	public String getSourceReferenceId() {
		return _sourceReferenceId;
	}

	public void setSourceReferenceId(String sourceReferenceId) {
		// Ignored while ENABLE_SOURCEID is false, so the id keeps its earlier value, null unless
		// set before.
		if (ENABLE_SOURCEID) {
			_sourceReferenceId = sourceReferenceId;
		}
	}

	/**
	 * The flag is not part of the saved state.
	 */
	public boolean isTransient() {
		return _transient;
	}

	public void setTransient(boolean transientFlag) {
		_transient = transientFlag;
	}

	public Object saveState(FacesContext context) {
		// Layout [restore id, param names, source id, value bindings] must match restoreState;
		// subclasses put this array at element 0 of their own.
		Object[] state = new Object[4];
		// The component is saved by restore id, not by reference, and looked up again on restore.
		state[0] = _component != null ? FacesUtil.getRestoreId(context, _component) : null;
		state[1] = _paramNames;
		state[2] = _sourceReferenceId;
		state[3] = StateHolderUtil.saveValueBindings(context, _valueBindings);
		return state;
	}

	public void restoreState(FacesContext context, Object value) {
		Object[] state = (Object[]) value;
		_component = state[0] != null ? FacesUtil.findRestoreComponent(context, (String) state[0]) : null;
		_paramNames = (String[]) state[1];
		_sourceReferenceId = (String) state[2];
		// The component is restored first because the value bindings need it.
		_valueBindings = StateHolderUtil.restoreValueBindings(context, _component, state[3]);
	}
}
