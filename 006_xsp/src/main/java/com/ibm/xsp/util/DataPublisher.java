package com.ibm.xsp.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * Publishes objects (data sources, row variables...) in the request scope, remembering the value
 * each one hides so that it can be put back.
 */
public class DataPublisher {

	/**
	 * Marks a name that was absent from the map, as distinct from one mapped to null. popObjects
	 * then removes the name instead of storing null.
	 */
	private static final Object NOT_SET = new Object();

	/**
	 * A published name and the value it hid.
	 */
	public static final class ShadowedObject {
		private final String name;
		private final Object previous;
		private final Object value;
		ShadowedObject(String name, Object previous, Object value) {
			this.name = name;
			this.previous = previous;
			this.value = value;
		}
		public String getName() {
			return name;
		}
		public Object getValue() {
			return value;
		}
	}

	private final FacesContext context;

	public DataPublisher(FacesContext context) {
		this.context = context;
	}

	public List<ShadowedObject> createShadowedList() {
		return new ArrayList<ShadowedObject>(4);
	}

	private Map<String,Object> getRequestMap() {
		return TypedUtil.getRequestMap(context.getExternalContext());
	}

	/**
	 * Publishes an object under a name, adding to the list what the name held before.
	 */
	public void pushObject(List<ShadowedObject> shadowed, String name, Object value) {
		Map<String,Object> m = getRequestMap();
		// containsKey is needed because a present name may hold null.
		Object previous = m.containsKey(name) ? m.get(name) : NOT_SET;
		// The previous value is recorded before put replaces it.
		shadowed.add(new ShadowedObject(name, previous, value));
		m.put(name, value);
	}

	/**
	 * Puts back the values hidden by the objects of the list (last published first), and empties
	 * the list.
	 */
	public void popObjects(List<ShadowedObject> shadowed) {
		if(shadowed==null) {
			return;
		}
		Map<String,Object> m = getRequestMap();
		// Last pushed is restored first, so a name pushed twice ends with its first hidden value.
		// For example, push a=1 over nothing, then a=2: popping puts back 1, then removes a.
		for(int i=shadowed.size()-1; i>=0; i--) {
			ShadowedObject s = shadowed.get(i);
			if(s.previous==NOT_SET) {
				m.remove(s.name);
			} else {
				m.put(s.name, s.previous);
			}
		}
		// Cleared so that a second pop of the same list does nothing.
		shadowed.clear();
	}

	/**
	 * Removes from the list (putting back the hidden values) the objects the component published.
	 */
	public void revokeControlData(List<ShadowedObject> shadowed, UIComponent component) {
		// The component is not looked at: every object in the list is put back.
		popObjects(shadowed);
	}
}
