package com.ibm.xsp.model;

import javax.faces.model.DataModel;

/**
 * Data model keeping its wrapped data and row index; subclasses give the rows.
 */
public abstract class AbstractDataModel extends DataModel {

	private Object wrappedData;
	/**
	 * -1 means no current row, so isRowAvailable is false until a row index is set.
	 */
	private int rowIndex = -1;

	@Override
	public Object getWrappedData() {
		return wrappedData;
	}
	@Override
	public void setWrappedData(Object data) {
		this.wrappedData = data;
	}

	@Override
	public int getRowIndex() {
		return rowIndex;
	}
	@Override
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	@Override
	public boolean isRowAvailable() {
		return rowIndex>=0 && rowIndex<getRowCount();
	}
}
