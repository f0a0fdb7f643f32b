package com.ibm.xsp.model;

/**
 * Object whose named values are read and written by the expression language.
 */
public interface DataObject {
	public Class<?> getType(Object id);
	public Object getValue(Object id);
	public void setValue(Object id, Object value);
	/**
	 * True when setValue must not be called for this id.
	 */
	public boolean isReadOnly(Object id);
}
