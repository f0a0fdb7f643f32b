// Stand-in for the outside utility library (com.ibm.commons): bounded LRU cache with counters.
package com.ibm.commons.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class SystemCache {

	private final int capacity;
	private final LinkedHashMap<String,Object> map;
	private long accessed, inCache, added, discarded;

	/**
	 * The capacity may be overridden by the system property named by sizeProperty; the name is
	 * descriptive only.
	 */
	public SystemCache(String name, int capacity, String sizeProperty) {
		int c = capacity;
		if(sizeProperty!=null) {
			try {
				String s = System.getProperty(sizeProperty);
				if(s!=null) c = Integer.parseInt(s.trim());
			} catch(Exception e) {
			}
		}
		this.capacity = c;
		this.map = new LinkedHashMap<String,Object>(16,0.75f,true) {
			private static final long serialVersionUID = 1L;
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,Object> eldest) {
				if(size()>SystemCache.this.capacity) {
					discarded++;
					return true;
				}
				return false;
			}
		};
	}
	public synchronized Object get(String key) {
		accessed++;
		Object o = map.get(key);
		if(o!=null) {
			inCache++;
		}
		return o;
	}
	public synchronized void put(String key, Object value) {
		added++;
		map.put(key, value);
	}
	public synchronized int size() {
		return map.size();
	}
	public int getCapacity() {
		return capacity;
	}
	public long getAccessedTimes() {
		return accessed;
	}
	public long getInCacheTimes() {
		return inCache;
	}
	public long getAddedTimes() {
		return added;
	}
	public long getDiscardedTimes() {
		return discarded;
	}
}
