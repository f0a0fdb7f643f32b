package com.ibm.xsp.application;

import java.io.Serializable;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Serializable form of a component tree (structure and state).
 */
public interface IComponentNode extends Serializable {

	/**
	 * Rebuilds the view root with its children, facets and restored state.
	 */
	UIViewRoot restore(FacesContext context);
}
