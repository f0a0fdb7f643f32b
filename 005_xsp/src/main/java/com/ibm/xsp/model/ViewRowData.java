package com.ibm.xsp.model;

/**
 * Row of a view: its column values, addressed by column name, and the page that opens it.
 */
public interface ViewRowData {

	/** A column of the current row. */
	public interface ColumnInfo {
		public Object getValue();
	}

	public Object getColumnValue(String name);
	public void setColumnValue(String name, Object value);
	/**
	 * Gives the URL of pageName opening this row, in read mode when readOnly is true.
	 */
	public String getOpenPageURL(String pageName, boolean readOnly);
}
