package com.ibm.xsp.factory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named factories of an application, looked up by their type.
 */
public class FactoryLookup {

	/**
	 * LinkedHashMap keeps the order in which names were first set. Setting a name again replaces
	 * its factory but keeps its place.
	 */
	private final Map<String,Object> factories = new LinkedHashMap<String,Object>();

	public synchronized void setFactory(String name, Object factory) {
		factories.put(name, factory);
	}

	public synchronized Object getFactory(String name) {
		return factories.get(name);
	}

	/**
	 * The factories of this type, in the order they were set.
	 */
	public synchronized Iterator<Object> getFactories(Class<?> type) {
		// Copied into a list, so the iterator does not depend on the map once the lock is
		// released.
		List<Object> l = new ArrayList<Object>();
		for(Object f: factories.values()) {
			if(type.isInstance(f)) {
				l.add(f);
			}
		}
		return l.iterator();
	}
}
