package com.ibm.xsp.page;

import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * Adds to a component the children (and facets) the page declares for it.
 */
public interface FacesComponentBuilder {

	/**
	 * With includeFacets false, only the children are added.
	 */
	void buildAll(FacesContext context, UIComponent component, boolean includeFacets) throws FacesException;
}
