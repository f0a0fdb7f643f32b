package com.ibm.xsp.page.parse;

import com.ibm.xsp.page.parse.types.FacesInstance;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A component of a page, with the values read for its properties and its facets.
 */
public class ComponentElement extends FacesElement {

	private final FacesInstance instance;
	/**
	 * Facets keep the order in which they were declared.
	 */
	private final Map<String,ComponentElement> facets = new LinkedHashMap<String,ComponentElement>();

	public ComponentElement(FacesReader.Tag tag, FacesInstance instance) {
		super(tag);
		this.instance = instance;
	}

	public FacesInstance getInstance() {
		return instance;
	}

	/**
	 * Adds a facet; gives the facet already held under this name, which is then kept.
	 */
	public ComponentElement addFacet(String name, ComponentElement facet) {
		// The first facet of a name is kept. A non-null result lets the caller report the
		// duplicate, which is not stored.
		ComponentElement prev = facets.get(name);
		if(prev==null) {
			facets.put(name, facet);
		}
		return prev;
	}

	public Map<String,ComponentElement> getFacets() {
		return facets;
	}

	@Override
	public String toString() {
		return instance.toString();
	}
}
