package com.ibm.xsp.component;

import com.ibm.xsp.page.FacesComponentBuilder;

import javax.faces.FacesException;
import javax.faces.context.FacesContext;

/**
 * Component that takes part in building its own children when a page is loaded.
 */
public interface FacesComponent {
	/**
	 * Runs before the children are built; initAfterContents runs once they are.
	 */
	public void initBeforeContents(FacesContext context) throws FacesException;
	/**
	 * Builds this component's children with the page's builder.
	 */
	public void buildContents(FacesContext context, FacesComponentBuilder builder) throws FacesException;
	public void initAfterContents(FacesContext context) throws FacesException;
}
