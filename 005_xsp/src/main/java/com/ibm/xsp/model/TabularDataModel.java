package com.ibm.xsp.model;

import com.ibm.xsp.component.FacesDataIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import javax.faces.model.DataModel;

/**
 * Data model of the view controls: rows addressed by index, a set of selected row ids and, for
 * models that support them, categories, column resorting and rows counted lazily. The defaults
 * describe a flat list of data rows.
 */
public abstract class TabularDataModel extends DataModel {

	private Object wrappedData;
	/**
	 * -1 means no current row, so isRowAvailable is false until an index is set.
	 */
	private int rowIndex = -1;
	/**
	 * Being transient, this is not serialized with the model and is null after deserialization
	 * until set again.
	 */
	protected transient FacesDataIterator dataControl;
	/**
	 * Null until the first id is added. The set keeps ids in the order they were added and ignores
	 * duplicates.
	 */
	private Set<String> selectedIds;

	// ===========================================================
	//  DataModel
	// ===========================================================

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

	/** The control iterating over this model (its first row and page size). */
	public FacesDataIterator getDataControl() {
		return dataControl;
	}
	public void setDataControl(FacesDataIterator dataControl) {
		this.dataControl = dataControl;
	}

	// ===========================================================
	//  Row counting
	// ===========================================================

	/** True when getRowCount is an estimate and more rows may exist. */
	public boolean canHaveMoreRows() {
		return false;
	}
	/** Counts the rows up to maxCount and returns how many exist, at most maxCount. */
	public int hasMoreRows(int maxCount) {
		// The default treats the row count as exact. For example, 25 rows with maxCount 10 gives
		// 10, and with maxCount 50 gives 25.
		return Math.min(getRowCount(), maxCount);
	}

	// ===========================================================
	//  Current row
	// ===========================================================

	/** 0 for a data row, 1 for a category row, 2 for a total row. */
	public int getRowType() {
		// The default makes every row a data row, so isRowCategory and isRowTotal are always false
		// here.
		return 0;
	}
	public boolean isRowData() {
		return getRowType()==0;
	}
	public boolean isRowCategory() {
		return getRowType()==1;
	}
	public boolean isRowTotal() {
		return getRowType()==2;
	}
	public boolean isRowLeaf() {
		return true;
	}
	public boolean isRowCollapsed() {
		return false;
	}
	/** Shows the children of the category row at the position ("1.2"). */
	public void expandRow(String position) {
	}
	/** Hides the children of the category row at the position. */
	public void collapseRow(String position) {
	}
	public boolean isRowUnread() {
		return false;
	}
	public int getColumnIndentLevel() {
		return 0;
	}
	/** Position of the row in the hierarchy, "1", "1.2"...; the row number for a flat list. */
	public String getRowPosition() {
		// The position is one-based while getRowId is zero-based. For example, row index 4 gives
		// position "5" and id "4", and index -1 gives "0" and "-1".
		return Integer.toString(getRowIndex()+1);
	}
	public String getRowId() {
		return Integer.toString(getRowIndex());
	}
	/** The values of the columns of the current row. */
	public Vector<?> getColumnValues() {
		Object data = getRowData();
		// A row that is not a Vector gives null, not an empty vector.
		return data instanceof Vector ? (Vector<?>)data : null;
	}

	// ===========================================================
	//  Columns
	// ===========================================================

	public boolean isColumnCategorized(String columnName) {
		return false;
	}
	public boolean isColumnSortable(String columnName) {
		return false;
	}
	public int getCategoryColumnIndex(String columnName) {
		return -1;
	}
	public boolean hasCategoryFilter() {
		return false;
	}

	// ===========================================================
	//  Resort: type 0 none, 1 ascending, 2 descending, 3 both; state 0 none, 1 ascending,
	//  2 descending
	// ===========================================================

	public int getResortType(String columnName) {
		// The defaults offer no resorting on any column.
		return 0;
	}
	public int getResortState(String columnName) {
		return 0;
	}
	public String getResortColumn() {
		return null;
	}
	public int resetResortState(String columnName) {
		return 0;
	}
	public void setResortOrder(String columnName, String sortOrder) {
	}

	// ===========================================================
	//  Selection
	// ===========================================================

	public Iterator<String> getSelectedIds() {
		// Reading the ids creates the empty set as a side effect.
		return ids().iterator();
	}
	public boolean isSelectedId(String id) {
		// Unlike the other selection methods, this never creates the set.
		return selectedIds!=null && selectedIds.contains(id);
	}
	public void addSelectedId(String id) {
		ids().add(id);
	}
	public void removeSelectedId(String id) {
		if(selectedIds!=null) {
			selectedIds.remove(id);
		}
	}
	public void clearSelectedIds() {
		// The set is dropped rather than emptied, and the next addSelectedId creates a new one.
		selectedIds = null;
	}
	private Set<String> ids() {
		if(selectedIds==null) {
			selectedIds = new LinkedHashSet<String>();
		}
		return selectedIds;
	}
	/** Deletes the selected rows from the data; only models over a store support it. */
	public void deleteSelectedItems() throws IOException {
		// This always throws here, so a model over a store must override it to delete rows.
		throw new IOException("This data model cannot delete rows"); //$NON-NLS-1$
	}
}
