package com.ibm.xsp.model;

import javax.faces.model.DataModel;

/**
 * Wraps the values of a library's data objects into data models; returns null for values it does
 * not know.
 */
public interface DataModelFactory {
	/**
	 * Returns null for any value this factory does not handle.
	 */
	public DataModel createDataModel(Object value);
}
