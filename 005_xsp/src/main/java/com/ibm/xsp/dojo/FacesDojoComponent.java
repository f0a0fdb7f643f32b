package com.ibm.xsp.dojo;

import java.util.List;

/**
 * Component rendered as a dojo widget: its type and extra widget attributes.
 */
public interface FacesDojoComponent {
	public String getDojoType();
	/**
	 * The attributes written on the widget in addition to its dojo type.
	 */
	public List<DojoAttribute> getDojoAttributes();
}
