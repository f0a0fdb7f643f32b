package com.ibm.xsp.component;

import com.ibm.xsp.complex.Attr;

import java.util.List;

/**
 * Component carrying extra html attributes.
 */
public interface FacesAttrsObject {
	/**
	 * The extra html attributes written with the component's element.
	 */
	public List<Attr> getAttrs();
}
