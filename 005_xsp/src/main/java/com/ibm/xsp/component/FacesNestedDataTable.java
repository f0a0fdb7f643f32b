package com.ibm.xsp.component;

import javax.faces.context.FacesContext;

/**
 * Data table rendered inside an outer table that is the target of partial refreshes.
 */
public interface FacesNestedDataTable {
	/**
	 * Client id of the enclosing table, the one partial refreshes aim at.
	 */
	public String getOuterTableClientId(FacesContext context);
}
