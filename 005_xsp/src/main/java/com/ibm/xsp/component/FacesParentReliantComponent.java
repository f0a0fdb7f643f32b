package com.ibm.xsp.component;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * Component told when it is moved under another parent.
 */
public interface FacesParentReliantComponent {
	/**
	 * Gets both the parent the component leaves and the one it joins.
	 */
	public void changedParent(FacesContext context, UIComponent oldParent, UIComponent newParent);
}
