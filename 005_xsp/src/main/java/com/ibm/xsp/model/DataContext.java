package com.ibm.xsp.model;

/**
 * Value published under a var name for the components inside the one declaring it.
 */
public interface DataContext {
	/**
	 * This is the name under which nested components see the value.
	 */
	public String getVar();
}
