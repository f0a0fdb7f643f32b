/*
 * Keeps the item values of a list property in the order add is called, duplicates and nulls
 * included.
 */
package com.ibm.xsp.page.parse.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a property holding a list.
 */
public class FacesValueCollection implements PersistenceTreeContent {

	private final List<FacesItemInstance> items = new ArrayList<FacesItemInstance>();

	public void add(FacesItemInstance item) {
		items.add(item);
	}

	/**
	 * Returns the live list, so changes by callers show here.
	 */
	public List<FacesItemInstance> getItems() {
		return items;
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
