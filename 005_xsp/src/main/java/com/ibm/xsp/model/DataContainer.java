package com.ibm.xsp.model;

/**
 * Data loaded by a data source, kept between requests under the source's bean id.
 */
public interface DataContainer {
	/**
	 * AbstractDataContainer writes both ids with the view state and reads them back.
	 */
	public String getBeanId();
	public String getUniqueId();
}
