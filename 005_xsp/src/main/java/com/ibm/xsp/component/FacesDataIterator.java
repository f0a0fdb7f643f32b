package com.ibm.xsp.component;

import javax.faces.model.DataModel;

/**
 * Component iterating over the rows of a data model, paged by first and rows.
 */
public interface FacesDataIterator {
	public DataModel getDataModel();
	/**
	 * Index of the first row shown; getRows gives the page size.
	 */
	public int getFirst();
	public void setFirst(int first);
	public int getRows();
}
