// Stand-in for the outside utility library (com.ibm.commons): map searchable by key and by value.
package com.ibm.commons.util;

import java.util.HashMap;

public class DoubleMap<K,V> {

	private final HashMap<K,V> byKey = new HashMap<K,V>();
	private final HashMap<V,K> byValue = new HashMap<V,K>();

	public void put(K key, V value) {
		V old = byKey.put(key, value);
		if(old!=null) {
			byValue.remove(old);
		}
		byValue.put(value, key);
	}
	public V getNameByKey(K key) {
		return byKey.get(key);
	}
	public K getIdByValue(V value) {
		return byValue.get(value);
	}
}
