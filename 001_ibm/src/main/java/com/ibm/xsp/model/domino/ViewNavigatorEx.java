package com.ibm.xsp.model.domino;

import com.ibm.xsp.model.domino.wrapped.DominoViewEntry;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;

/**
 * Base View Navigator class
 * 
 */
public abstract class ViewNavigatorEx implements Serializable {

	/**
	 * Navigators are Serializable, so subclass state must be serializable or transient.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Positions are dot-separated, for example "1.2.3". A part that starts with '#' holds a
	 * document id instead of a number.
	 */
	public static final char PATH_SEPARATOR = '.' ;
	
	// Special prefix for UNIDs in position
	public static final char PATH_NOTEID = '#';

	/**
	 * Every entry read is wrapped with its database name and position, so rows carry their
	 * position after the navigator moves on.
	 */
	public ViewEntry wrapViewEntry(ViewEntry wrappedObject, String databaseName, String pos) throws NotesException {
		return new DominoViewEntry(wrappedObject, databaseName, pos);
	}

	
	/**
	 * Clear any resources. The navigator should be unusable after this call.
	 */
	public void recycle() {
	}

	/**
	 * Reset navigator state to an unpositioned state.
	 */
	abstract public void reset();

	
	
	/**
	 * Get current number of rows.
	 */
	abstract public int getCount();

	/**
	 * Can the navigator have more rows than currently known? Returns false by default.
	 */
	public boolean canHaveMoreRows() {
		return false;
	}

	/**
	 * Does the navigator have more rows? Returns 0 by default.
	 */
	public int hasMoreRows(View view, int rowCount) {
		return 0;
	}

	/**
	 * Set row count hint. Not all navigators accept this call; by default it returns -1.
	 * 
	 * @param countHint -
	 *          either a number or a Boolean indicating EOF
	 */
	public int calcCount(Object countHint) {
		return -1;
	}

	/**
	 * Used to retrieve the sort column; not all navigators support this term.
	 */
	public String getSortColumn() {
		// An empty string means no sort column.
		return "";
	}

	/**
	 * Used to set the sort column; not all navigators support this term.
	 */
	public void setSortColumn(String colName) {
		;
	}

	/**
	 * Used to retrieve the sort order; not all navigators support this term. Value should correspond to the View.SORT_XXX values
	 */
	public int getSortOrder() {
		return 0;
	}

	/**
	 * Used to set the sort order; not all navigators support this term.
	 */
	public void setSortOrder(int sortOrder) {
		;
	}

	// ====================================================================
	// =====================EXPAND/COLLAPSE SECTION========================
	// ====================================================================

	/**
	 * Does the navigator support expanding collapsing
	 */
	public boolean supportExpandCollapse() {
		return false;
	}

	/**
	 * Get an expand level spec. Only valid if supportExpandCollapse() returns true.
	 */
	public int getExpandLevel() {
		// Integer.MAX_VALUE means every level is expanded.
		return Integer.MAX_VALUE;
	}

	/**
	 * Set an expand level. Only valid if supportExpandCollapse() returns true.
	 */
	public void setExpandLevel(int expandLevel) {
	}

	/**
	 * Collapse all rows for a categorized view.
	 */
	public void collapseAll() {
	}

	/**
	 * Expand all rows for a categorized view.
	 */
	public void expandAll() {
	}

	/**
	 * Expand sub-tree for this row.
	 */
	public void expand(String position) {
	}

	/**
	 * Collapse sub-tree for this row.
	 */
	public void collapse(String position) {
	}

	/**
	 * Get the set of all collapsed entryIds (as String object) on this navigator. The String is the position of the row.
	 */
	public Set<String> getCollapsedPaths() {
		// The base class returns null instead of an empty set, so callers must check for null.
		return null;
	}

	public Set<String> getExpandedPaths() {
		return null;
	}

	/**
	 * Apply the set of collapsed entryIds to this navigator. The Strings must be the rows position.
	 */
	public void setCollapsedPaths(Set<String> collapsedPaths) {
	}

	public void setExpandedPaths(Set<String> expandedPaths) {
	}

	/**
	 * Is the given category row collapsed?
	 */
	public boolean isCollapsed(String position) {
		return false;
	}

	/**
	 * Is the given category row expanded?
	 */
	public boolean isExpanded(String position) {
		return false;
	}

	public boolean hasCollapsedPaths() {
		return false;
	}

	public boolean hasExpandedPaths() {
		return false;
	}

	/**
	 * Navigate and read entries from the view according the current navigator state and the passed in parameters.
	 * 
	 * @param view
	 *          the view to get entries from
	 * @param startRow
	 *          start reading on this row
	 * @param rowCount
	 *          maximum number of row to read
	 * @return List of rows read
	 */
	abstract public List<ViewEntry> readEntries( View view, int startRow, int rowCount);

}
