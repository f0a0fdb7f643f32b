/*
 * Contract for a map property's values keyed by name, with checks telling which kind of item a key
 * holds.
 */
package com.ibm.xsp.page.parse.types;

import java.util.Set;

/**
 * The values of a property holding a map.
 */
public interface FacesValueMap extends PersistenceTreeContent {

	FacesItemInstance get(String key);

	boolean isSet(String key);

	void put(String key, FacesItemInstance prop);

	boolean isPrimitive(String key);

	boolean isBinding(String key);

	boolean isFacesInstance(String key);

	Set<String> getKeys();

	int size();

	void clear();
}
