package com.ibm.xsp.binding;

import com.ibm.xsp.util.FacesUtil;

import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.ValueBinding;

/**
 * Value binding that knows the component it runs for, the type its value is converted to and the
 * id of its source, and saves them with the view state (the component by its restore id).
 */
public abstract class ValueBindingEx extends ValueBinding implements StateHolder, ComponentBindingObject {

	/**
	 * When false (no script debugging), bindings keep no source reference id.
	 */
	public static boolean ENABLE_SOURCEID = true;

	private UIComponent _component;
	private Class _expectedType;
	private String _sourceReferenceId;
	private boolean _transient;

	public UIComponent getComponent() {
		return _component;
	}

	public void setComponent(UIComponent component) {
		_component = component;
	}

	public Class getExpectedType() {
		return _expectedType;
	}

	public void setExpectedType(Class expectedType) {
		_expectedType = expectedType;
	}

	public String getSourceReferenceId() {
		return _sourceReferenceId;
	}

	public void setSourceReferenceId(String sourceReferenceId) {
		if (ENABLE_SOURCEID) {
			_sourceReferenceId = sourceReferenceId;
		}
	}

	public boolean isTransient() {
		return _transient;
	}

	public void setTransient(boolean transientFlag) {
		_transient = transientFlag;
	}

	/**
	 * Converts a computed value to the expected type: null and values already of that type are
	 * kept, text becomes a string, numbers and booleans are parsed from text or narrowed, and with
	 * no expected type (or Object) the value is returned as is. Anything else fails.
	 */
	protected Object convertToExpectedType(FacesContext context, Object value) {
		Class type = _expectedType;
		// Null, no type, Object, or a value already of the type passes through.
		if (value == null || type == null || type == Object.class || type.isInstance(value)) {
			// A primitive cannot hold null, so null becomes false or zero of that type, e.g. int
			// gives 0.
			if (value == null && type != null && type.isPrimitive()) {
				return type == Boolean.TYPE ? Boolean.FALSE : convertNumber(type, 0);
			}
			return value;
		}
		if (type == String.class) {
			return value.toString();
		}
		if (type == Boolean.class || type == Boolean.TYPE) {
			if (value instanceof Number) {
				// Any non-zero number is true, e.g. 0.5 gives true.
				return ((Number) value).doubleValue() != 0;
			}
			// Text other than "true", in any case, gives false, e.g. "yes" gives false.
			return Boolean.valueOf(value.toString().trim());
		}
		if (type == Character.class || type == Character.TYPE) {
			String s = value.toString();
			// An empty string falls through to the failure below.
			if (s.length() > 0) {
				return s.charAt(0);
			}
		} else if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
			try {
				// Text is trimmed, then parsed as a double, e.g. " 42 " gives 42.0 and "1e3" gives
				// 1000.0.
				double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
				return convertNumber(type, d);
			} catch (NumberFormatException ex) {
				throw new EvaluationException(ex);
			}
		}
		throw new EvaluationException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
	}

	private static Object convertNumber(Class type, double d) {
		// Casts truncate toward zero and saturate: 3.9 gives 3, 1e10 as int gives 2147483647.
		if (type == Integer.class || type == Integer.TYPE) {
			return (int) d;
		}
		if (type == Long.class || type == Long.TYPE) {
			return (long) d;
		}
		// Short and byte go through int first and keep the low bits, e.g. 70000 as short gives
		// 4464.
		if (type == Short.class || type == Short.TYPE) {
			return (short) d;
		}
		if (type == Byte.class || type == Byte.TYPE) {
			return (byte) d;
		}
		if (type == Float.class || type == Float.TYPE) {
			return (float) d;
		}
		if (type == java.math.BigDecimal.class) {
			// BigDecimal.valueOf uses the double's string form, so 0.1 gives 0.1.
			return java.math.BigDecimal.valueOf(d);
		}
		// Double and any other type get a Double.
		return d;
	}

	public Object saveState(FacesContext context) {
		// Layout [restore id, expected type, source id] must match restoreState; subclasses put
		// this array at element 0 of their own.
		Object[] state = new Object[3];
		state[0] = _component != null ? FacesUtil.getRestoreId(context, _component) : null;
		state[1] = _expectedType;
		state[2] = _sourceReferenceId;
		return state;
	}

	public void restoreState(FacesContext context, Object value) {
		Object[] state = (Object[]) value;
		_component = state[0] != null ? FacesUtil.findRestoreComponent(context, (String) state[0]) : null;
		_expectedType = (Class) state[1];
		_sourceReferenceId = (String) state[2];
	}
}
