package com.ibm.xsp.component;

import com.ibm.xsp.complex.Attr;

import java.util.List;

/**
 * Table carrying extra html attributes for each row.
 */
public interface FacesRowAttrsComponent {
	/**
	 * The extra attributes written on each row element of the table.
	 */
	public List<Attr> getRowAttrs();
}
