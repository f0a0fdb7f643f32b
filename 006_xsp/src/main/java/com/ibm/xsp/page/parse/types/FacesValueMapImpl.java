/*
 * Maps string keys to FacesItemInstance values, and the primitive, binding and instance checks
 * pass the stored value to PersistUtil. put replaces any earlier value under the same key. getKeys
 * returns a read-only view that reflects later puts and clear.
 */
package com.ibm.xsp.page.parse.types;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FacesValueMapImpl implements FacesValueMap {
	private Map<String, FacesItemInstance> _keyToValue;
	public FacesValueMapImpl() {
		// checked so that only String keys and FacesItemInstance values can be added
		this._keyToValue = Collections.checkedMap(
				new HashMap<String, FacesItemInstance>()
				, String.class
				, FacesItemInstance.class
				);
	}
	/**
	 * Returns null both for a key that is absent and for a key mapped to null.
	 */
	public FacesItemInstance get(String key) {
		return _keyToValue.get(key);
	}
	/**
	 * Unlike get, this tells a key mapped to null apart from a key that was never put.
	 */
	public boolean isSet(String key) {
		return this._keyToValue.containsKey(key);
	}
	public void put(String key, FacesItemInstance prop) {
		_keyToValue.put(key, prop);
		
	}
	public boolean isPrimitive(String key) {
		return PersistUtil.isPrimitiveValue(this._keyToValue.get(key));
	}
	public boolean isBinding(String key) {
		return PersistUtil.isBindingValue(this._keyToValue.get(key));
	}
	public boolean isFacesInstance(String key) {
		return PersistUtil.isInstanceValue(this._keyToValue.get(key));
	}
	public Set<String> getKeys() {
		return  Collections.unmodifiableSet(_keyToValue.keySet());
	}
	public int size() {
		return this._keyToValue.size();
	}
	public void clear() {
		this._keyToValue.clear();
		
	}
	
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append('[');
		// Follows HashMap order, so the entries are not sorted: keys a and b with values 1 and 2
		// print as [a=1, b=2] or [b=2, a=1].
		for (Iterator<String> it = getKeys().iterator(); it.hasNext();) {
			String key = it.next();
			FacesItemInstance value = this._keyToValue.get(key);
			ret.append(key).append('=').append(value);
			if (it.hasNext()) ret.append(", ");
		}
		ret.append(']');
		return ret.toString();
	}
}
