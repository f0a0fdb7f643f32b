/*
 * Turns the objects that components hold into serializable state and back again. saveObjectState
 * wraps a non-transient StateHolder in a SavedStateHolder that carries its class name and saved
 * state, and restoreObjectState re-creates the holder from that name. Any other object passes
 * through unchanged in both directions. The list, array, method binding and value binding helpers
 * apply these two methods to each element, so each save method must be paired with its matching
 * restore method, which expects the shape the save produced.
 */
package com.ibm.xsp.util;

import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.binding.ComponentBindingObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;

/**
 * Saves and restores the state of the objects held by components: a StateHolder is saved as its
 * class name and state, other objects as themselves.
 */
public class StateHolderUtil {

	/**
	 * Marks state that needs a new instance on restore: restoreObjectState recognises only this
	 * type and treats any other state as the object itself.
	 */
	private static final class SavedStateHolder implements Serializable {
		private static final long serialVersionUID = 1L;
		final String className;
		final Object state;
		SavedStateHolder(String className, Object state) {
			this.className = className;
			this.state = state;
		}
	}

	/**
	 * Null objects and transient state holders both save as null, so a transient validator, for
	 * example, vanishes on restore.
	 */
	public static Object saveObjectState(FacesContext context, Object o) {
		if(o==null) {
			return null;
		}
		if(o instanceof StateHolder) {
			StateHolder sh = (StateHolder)o;
			if(sh.isTransient()) {
				return null;
			}
			// The class name is kept so that restore can build a fresh instance through its
			// no-argument constructor.
			return new SavedStateHolder(o.getClass().getName(), sh.saveState(context));
		}
		return o;
	}

	/**
	 * Restores an object; objects bound to a component get it back.
	 */
	public static Object restoreObjectState(FacesContext context, UIComponent component, Object state) {
		if(state instanceof SavedStateHolder) {
			SavedStateHolder s = (SavedStateHolder)state;
			Object o;
			try {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				// The context class loader is tried first so that classes of the application
				// module are found; without one, Class.forName uses the loader of this class.
				Class<?> c = cl!=null ? Class.forName(s.className, true, cl) : Class.forName(s.className);
				o = c.newInstance();
			} catch(Exception ex) {
				// Any failure to load or instantiate, such as a class without a public no-argument
				// constructor, becomes a FacesExceptionEx.
				throw new FacesExceptionEx(ex);
			}
			// The component is set before restoreState, so it is already in place when the state
			// is applied.
			if(component!=null && o instanceof ComponentBindingObject) {
				((ComponentBindingObject)o).setComponent(component);
			}
			((StateHolder)o).restoreState(context, s.state);
			return o;
		}
		return state;
	}

	public static Object saveList(FacesContext context, List<?> list) {
		return saveList(context, list, true);
	}

	/**
	 * @param stateHolders true when the elements are to be saved as state holders, false to keep
	 * them as they are
	 */
	public static Object saveList(FacesContext context, List<?> list, boolean stateHolders) {
		if(list==null) {
			return null;
		}
		// Unwrapped lists are copied to a plain array; restoreList still reads them, because
		// restoreObjectState returns elements that are not wrapped unchanged.
		if(!stateHolders) {
			return list.toArray();
		}
		Object[] values = new Object[list.size()];
		for(int i=0; i<values.length; i++) {
			values[i] = saveObjectState(context, list.get(i));
		}
		return values;
	}

	@SuppressWarnings("rawtypes")
	public static List restoreList(FacesContext context, UIComponent component, Object state) {
		if(state==null) {
			return null;
		}
		Object[] values = (Object[])state;
		List<Object> list = new ArrayList<Object>(values.length);
		for(Object v: values) {
			Object o = restoreObjectState(context, component, v);
			// Null entries, which include transient elements saved as null, are dropped, so the
			// restored list can be shorter: three saved elements with one transient give two.
			if(o!=null) {
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * @param stateHolders true when the elements are to be saved as state holders, false to keep
	 * the array as is
	 */
	public static Object saveArray(FacesContext context, Object[] array, boolean stateHolders) {
		if(array==null || !stateHolders) {
			return array;
		}
		Object[] values = new Object[array.length];
		for(int i=0; i<values.length; i++) {
			values[i] = saveObjectState(context, array[i]);
		}
		// The element type name is stored so that restoreArray can build an array of the same
		// type; for a Validator[] this gives {"javax.faces.validator.Validator", values}.
		return new Object[] { array.getClass().getComponentType().getName(), values };
	}

	public static Object restoreArray(FacesContext context, UIComponent component, Object state) {
		// Only the two-element {type name, values} shape from saveArray is rebuilt; any other
		// state comes back as it is.
		if(state instanceof Object[] && ((Object[])state).length==2 && ((Object[])state)[0] instanceof String && ((Object[])state)[1] instanceof Object[]) {
			Object[] s = (Object[])state;
			Object[] values = (Object[])s[1];
			try {
				Class<?> c = Class.forName((String)s[0], true, Thread.currentThread().getContextClassLoader());
				Object[] array = (Object[])java.lang.reflect.Array.newInstance(c, values.length);
				for(int i=0; i<values.length; i++) {
					// Unlike restoreList, null entries stay in place, so the array keeps its saved
					// length.
					array[i] = restoreObjectState(context, component, values[i]);
				}
				return array;
			} catch(ClassNotFoundException ex) {
				throw new FacesExceptionEx(ex);
			}
		}
		return state;
	}

	public static Object saveMethodBinding(FacesContext context, MethodBinding binding) {
		return saveObjectState(context, binding);
	}

	public static MethodBinding restoreMethodBinding(FacesContext context, UIComponent component, Object state) {
		return (MethodBinding)restoreObjectState(context, component, state);
	}

	public static Object saveValueBindings(FacesContext context, Map<String,ValueBinding> bindings) {
		// An empty map saves as null, so it restores as null rather than as an empty map.
		if(bindings==null || bindings.isEmpty()) {
			return null;
		}
		// Keys and saved bindings alternate in one flat array: two bindings give four slots, each
		// key at an even index with its state right after it.
		Object[] values = new Object[bindings.size()*2];
		int i = 0;
		for(Map.Entry<String,ValueBinding> e: bindings.entrySet()) {
			values[i++] = e.getKey();
			values[i++] = saveObjectState(context, e.getValue());
		}
		return values;
	}

	public static Map<String,ValueBinding> restoreValueBindings(FacesContext context, UIComponent component, Object state) {
		if(state==null) {
			return null;
		}
		Object[] values = (Object[])state;
		Map<String,ValueBinding> m = new HashMap<String,ValueBinding>(values.length);
		for(int i=0; i<values.length; i+=2) {
			m.put((String)values[i], (ValueBinding)restoreObjectState(context, component, values[i+1]));
		}
		return m;
	}
}
