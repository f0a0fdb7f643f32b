/*
 * Adapts a Domino view, reached through a data container taken from the wrapped view data, into a
 * tabular data model for an iterating control. Almost every row query asks the container for the
 * entry at the current row index of the attached data control, then answers from that entry or
 * returns -1, null or false when there is none. Document ids chosen by the user are kept in a
 * local list. Deleting the selection removes each matching document from the view's database, then
 * clears the list and refreshes the container. Sorting, filtering and expand or collapse calls are
 * passed straight to the container.
 */
package com.ibm.xsp.model.domino;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.acl.NoAccessSignal;
import com.ibm.xsp.component.FacesDataIterator;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.TabularDataModel;
import com.ibm.xsp.model.domino.wrapped.DominoViewEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;

/**
 * Domino View data model.
 * <p>
 * XPages data model for Domino views.
 * </p>
 */
public class DominoViewDataModel extends TabularDataModel {
    
    /**
     * Holds a dotted hierarchical position as one 1-based int per level, so "2.3.1" parses into
     * {2,3,1} and toString joins it back into "2.3.1"; every move replaces or edits that array in
     * place.
     */
    static class ViewPosition {
        static final char DELIMITER = '.' ;
        
        private int[] position ;
        
        /**
         * Each dot-separated segment must be an integer, otherwise Integer.parseInt throws
         * NumberFormatException.
         */
        public ViewPosition(String positionStr) {
            String[] strArray = StringUtil.splitString(positionStr, DELIMITER);
            position = new int[strArray.length];
            for (int i = 0; i < position.length; i++) {
                position[i] = Integer.parseInt(strArray[i]);
            }
        }
        
        /**
         * The default position is the first top-level entry, "1".
         */
        public ViewPosition() {
            position = new int[1] ;
            position[0] = 1 ;        
        }
        
        /**
         * Drops the last level, so {2,3,1} becomes {2,3}; on an empty position the new array size
         * is -1 and a NegativeArraySizeException is thrown.
         */
        public void up() {
            int[] newPosition = new int[position.length-1] ;
            for (int i = 0; i < newPosition.length; i++) {
                newPosition[i] = position[i] ;    
            }
            position = newPosition ;
        }
        
        /**
         * Appends a new level starting at 1, so {2,3} becomes {2,3,1}.
         */
        public void down() {
            int[] newPosition = new int[position.length+1] ;
            for (int i = 0; i < position.length; i++) {
                newPosition[i] = position[i] ;    
            }
            newPosition[position.length] = 1 ;
            position = newPosition ;
        }
        
        /**
         * Increments only the last level, with no upper bound check against the view.
         */
        public void next() {
            position[position.length-1] = position[position.length-1]+1 ;    
        }
        
        /**
         * Never goes below 1: at {2,1} the hasPrev guard leaves the position unchanged.
         */
        public void prev() {
            if (!hasPrev()) {
                return; 
            }
            position[position.length-1] = position[position.length-1]-1 ;
        }
        
        /**
         * Moves to the first child of the parent's next sibling: {2,3,4} goes up to {2,3}, next to
         * {2,4}, down to {2,4,1}.
         */
        public void nextCategory() {
            up() ;
            next() ;
            down() ;
        }
        
        /**
         * Mirror of nextCategory: {2,3,4} becomes {2,2,1}, while {2,1,4} becomes {2,1,1} because
         * prev cannot step below 1.
         */
        public void prevCategory() {
            up() ;
            prev() ;
            down() ;
        }        
        
        /**
         * True only when the last level is above 1.
         */
        public boolean hasPrev() {
            if (position[position.length-1] > 1) {
                return true;
            }
            return false;
        }
        
        public int getDepth() {
            return position.length;
        }
        
        public String toString() {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < position.length; i++) {
                buf.append(position[i]);
                if (i != position.length-1) {
                    buf.append(".");
                }
            }
            return buf.toString();
        }
    }    
    
    /**
     * addSelectedId keeps each id at most once, and deleteSelectedItems walks the ids in the order
     * they were added.
     */
    private List<String> _selectedDocumentIds = new ArrayList<String>();
    /**
     * Supplies the view, the rows and the expand, sort and filter state that nearly every method
     * here delegates to.
     */
    private DominoViewDataContainer _dominoViewDataContainer ;
    
    public DominoViewDataModel(DominoViewData viewData) {
        setWrappedData(viewData);
        // The view data's container must be a DominoViewDataContainer, otherwise this cast throws
        // ClassCastException.
        _dominoViewDataContainer = (DominoViewDataContainer) viewData.getDataContainer();
    }

    /**
     * Gets the wrapped object.
     *
     * @return  The wrapped object.
     * @see     com.ibm.xsp.model.domino.DominoViewData
     * @see     javax.faces.model.DataModel#getWrappedData()
     */
    public DominoViewData getDominoViewData() {
        return (DominoViewData)getWrappedData();
    }

    /**
     * Replaces the container with the one held by another view data object, with the same cast
     * rule as the constructor.
     */
    public void setDominoViewDataContainer(DominoViewData dvd) {
        _dominoViewDataContainer = (DominoViewDataContainer)dvd.getDataContainer();
    }

    public void setDominoViewDataContainer(DominoViewDataContainer dvdc) {
        _dominoViewDataContainer = dvdc;
    }

    public DominoViewDataContainer getDominoViewDataContainer() {
        return _dominoViewDataContainer;
    }

    /**
     * Stores the control through the superclass first, then has the container install its listener
     * for faces events.
     */
    public void setDataControl(FacesDataIterator dataControl) {
        super.setDataControl(dataControl);
        // Install the listener for FacesEvents on the data container.
        _dominoViewDataContainer.installFacesListener();
    }

    /**
     * Get the wrapped Notes view.
     *
     * @return  The wrapped Notes view.
     * @see     lotus.domino.View
     */
    public View getView() {
        return _dominoViewDataContainer.getView() ;
    }

    public int getRowCount() {
        // The count is computed by the container relative to the data control, not taken from the
        // view directly.
        return _dominoViewDataContainer.getRowCount(dataControl);
    }

    public boolean canHaveMoreRows() {
        return _dominoViewDataContainer.canHaveMoreRows() ;
    }

    public int hasMoreRows(int maxCount) {
        return _dominoViewDataContainer.hasMoreRows(dataControl, maxCount);
    }

    public Object getRowData() {
        // Links the entry back to this model before handing it out; returns null when the
        // container has no entry at the current index.
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(null != ve) {
            ve.setDataModel( this);
        }
        return ve;
    }

    /**
     * Get the Vector object of column values.
     *
     * @return  The Vector object of column values.
     * @see     lotus.domino.ViewEntry
     */
    public Vector getColumnValues() {
        // Returns null both when there is no entry and when reading the column values throws
        // NotesException, which is swallowed.
        Vector values = null ;
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(null != ve) {
            ve.setDataModel( this);
            try {
                values = ve.getColumnValuesEx() ;
            }catch(NotesException ne) {
            }
        }
        return values ;
    }

    public Iterator<String> getSelectedIds() {
        return _selectedDocumentIds.iterator();
    }

    public void clearSelectedIds() {
        _selectedDocumentIds.clear();
    }

    public boolean isSelectedId(String id) {
        return _selectedDocumentIds.contains(id) ;
    }

    public void addSelectedId(String id) {
        // Checking contains first keeps the list free of duplicates, so one call to remove later
        // clears an id completely.
        if (!_selectedDocumentIds.contains(id)) {
            _selectedDocumentIds.add(id) ;
        }
    }

    public void removeSelectedId(String id) {
        if (_selectedDocumentIds.contains(id) ) {
            _selectedDocumentIds.remove(id) ;
        }
    }
    
    /**
     * Looks up each selected id in the view's parent database and removes the documents found; ids
     * with no document are skipped. A failed removal becomes a NoAccessSignal naming that id and
     * stops the loop. A NotesException from the outer calls becomes a FacesExceptionEx.
     */
    public void deleteSelectedItems() throws IOException {
        try {
            View view = getView();
            Database database = view.getParent();
            Iterator<String> selectedDocIds = getSelectedIds();
            String documentId = null;
            while( selectedDocIds.hasNext() ) {
                documentId = selectedDocIds.next().toString();
                Document document = DominoUtils.getDocumentById(database, documentId);
                try {
                    if (document!= null) {
                        // The true argument forces removal even if the document was changed
                        // elsewhere since it was opened.
                        document.remove(true);
                    }
                }
                catch(NotesException ne) {
                    throw new NoAccessSignal(ne, StringUtil.format(ResourceHandler.getString("DominoViewDataModel.Cannotdeletedocument0"), //$NLX-DominoViewDataModel.Cannotdeletedocument0-1$
                                                                   new Object[] { documentId }));
                }
            }
            
        }catch(NotesException ne) {
           throw new FacesExceptionEx(ne);
        }finally{
            // Runs even when a deletion fails, so ids not yet processed are dropped from the
            // selection as well, and the container reloads its data.
            clearSelectedIds();
	        _dominoViewDataContainer.refreshData(true);
        }
    }    

    /**
     * Sort state lives in the container, so this and the resort getters below all read and write
     * the same per-column settings.
     */
    public void setResortOrder( String columnName, String sortOrder) {
        _dominoViewDataContainer.setResortOrder(columnName, sortOrder);
    }

    public int getResortType(String columnName) {
        return _dominoViewDataContainer.getResortType(columnName);
    }

    
    public int getResortState(String columnName) {
        return _dominoViewDataContainer.getResortState(columnName);
    }

    public String getResortColumn() {
        return _dominoViewDataContainer.getResortColumn();
    }

    public int resetResortState(String columnName) {
        return _dominoViewDataContainer.resetResortState(columnName);
    }

    /*
     * Row methods
     */
    
    /**
     * Get ViewEntry type.
     * 
     * @return 2 for a total row, 1 for a category, 0 for a document, -1 if there is no entry.
     */
    public int getRowType() {
        // Total is tested before category, so an entry reporting both yields 2.
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(null != ve) {
            if (ve.isTotal()) {
                return 2;
            }
            if (ve.isCategory()) {
                return 1;
            }
            return 0;
        }
        return -1;
    }
    
    /**
     * Is a leaf row? (no children)
     */
    public boolean isRowLeaf() {
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        // A row is a leaf when its entry reports fewer than one child; with no entry it is not a
        // leaf.
        if(ve != null && ve.getChildCount() < 1) {
            return true;
        }
        return false;
     }
    
    /**
     * Category indent level.
     * 
     * <p>Category indent level is used to identify a category.
     * It is invoked when the View contains multiple categories.
     * Increasing indent level by 1 means increasing the category 
     * level by 1.</p>
     * 
     * @return the index of the first non-empty column value, the last column index if there is none,
     *         or -1 if the row is not a category. 
     */
    public int getCategoryIndentLevel() {
        // Scans the category row's column values for the first non-empty one. For values ["",
        // "Sales", "x"] the result is 1; for three empty values it is 2. It returns -1 for a
        // non-category row or when reading the values throws.
        DominoViewEntry ve = getCategoryRow();
        if (ve == null) return -1;
        int level = -1;
        boolean match = false;
        try {
            Vector v = ve.getColumnValuesEx();
            int size = v.size();
            for (int i = 0; i < size; i++) {
                Object o = v.get(i);
                if (o != null && StringUtil.isNotEmpty(o.toString())) {
                    match = true;
                    level = i;
                    break;
                }
            }
            // An empty value vector gives size-1, which is -1.
            return (match ? level : v.size()-1);
        }catch(NotesException ne) {
            return level;
        }
    }
    
    /**
     * Row indent level.
     * 
     * <p>Row indent level is used to identify a leaf (non-category).
     * It is invoked when the View contains multiple levels of 
     * hierarchy.  Increasing indent level by 1 means increasing the 
     * View node level by 1.</p>
     * 
     * @return the indent level of the entry, or -1 if there is no entry. 
     */
    public int getIndentLevel() {
        // Unlike the category level, this comes from the entry itself, for non-category rows as
        // well.
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(null != ve) {
            return ve.getIndentLevel();
        }
        return -1;
    }
    
    public int getColumnIndentLevel() {
        // Returned as the entry reports it; -1 only when there is no entry at the current index.
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(null != ve) {
            return ve.getColumnIndentLevel();
        }
        return -1;
    }

    public boolean isRowCategory() {
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(ve != null && ve.isCategory()) {
            return true;
        }
        return false;
    }

    private DominoViewEntry getCategoryRow() {
        // Shared by getCategoryName and getCategoryIndentLevel, so both return their "not a
        // category" value for document and total rows.
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(ve != null && ve.isCategory()) {
            return ve ;
        }
        return null;
    }
    /**
     * The String representation of document position in view.
     * 
     * @return The String representation of document position in view.
     */
    public String getRowPosition() {
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(null != ve) {
            // The navigator position is the dotted form that the expand and collapse methods take
            // as their position argument.
            return ve.getNavigatorPosition();
        }
        return null ;
    }
    
    /**
     * Document note ID in view.
     * 
     * @return The document note ID in view.
     */
    public String getRowId() {
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(null != ve) {
            // Returns null when there is no entry at the current index.
            return ve.getNoteID() ;
        }
        return null ;
    }
    
    /**
     * Get the name of the category row.
     * 
     * @return The first non-empty column value of the category row.
     */
    public String getCategoryName() {
        // Uses the same first-non-empty scan as getCategoryIndentLevel. When every value is empty
        // it returns the localized "not categorized" text, and it returns null when reading the
        // values throws.
        DominoViewEntry ve = getCategoryRow();
        if (ve == null) return null;
        try {
            Vector v = ve.getColumnValuesEx();
            int size = v.size();
            for (int i = 0; i < size; i++) {
                Object o = v.get(i);
                if (o != null) {
                    String s = o.toString();
                    if (StringUtil.isNotEmpty(s)) {
                        return s;
                    }
                }
            }
            return ResourceHandler.getString("DominoViewDataModel.NotCategorized") ;    //$NLX-DominoViewDataModel.Notcategorized-1$
        }catch(NotesException ne) {
            return null;
        }
    }    
    
    public int getCategoryColumnIndex(String columnName) {
        // Integer.MIN_VALUE is returned when the container lookup throws, which keeps it apart
        // from -1 and from any valid index.
        int ccIndex = Integer.MIN_VALUE;
        try {
            ccIndex = _dominoViewDataContainer.getCategoryColumnIndex(columnName);
        } catch(NotesException ex) {
        }
        return ccIndex;
    }
        
    /*
     * row expansion methods
     */
    
    public void toggleRow(String position) {
        // Expansion state is keyed by position strings such as those returned by getRowPosition.
        _dominoViewDataContainer.toggle(position);
    }

    public void expandRow(String position) {
        _dominoViewDataContainer.expand(position);
    }
    
    public void collapseRow(String position) {
        _dominoViewDataContainer.collapse(position);
    }
    
    public boolean isRowCollapsed(String position) {
        return _dominoViewDataContainer.isCollapsed(position);
    }    
    public boolean isRowExpanded(String position) {
        return _dominoViewDataContainer.isExpanded(position);
    }    

    public boolean isRowCollapsed() {
        // Resolves the current row's navigator position and asks the container; false when there
        // is no entry.
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(ve == null) {
            return false;
        }
        return _dominoViewDataContainer.isCollapsed(ve.getNavigatorPosition());
    }    
    
    public boolean isRowExpanded() {
        // Same lookup as isRowCollapsed, so a row with no entry is neither collapsed nor expanded.
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(ve == null) {
            return false;
        }
        return _dominoViewDataContainer.isExpanded(ve.getNavigatorPosition());
    }

    public boolean isRowTotal() {
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        // Delegates to the entry; a missing entry counts as not a total.
        if(ve != null) {
            return ve.isTotal() ;
        }
        return false;
    }
    
    public boolean isRowNonData() {
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        // True only for an existing total or category entry.
        if(ve != null && (ve.isTotal() || ve.isCategory())) {
            return true ;
        }
        return false;
    }

    public boolean isRowData() {
        // This is not the exact negation of isRowNonData: with no entry at the index, both
        // isRowNonData and this method's false case are skipped, and it returns true.
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(ve != null && (ve.isTotal() || ve.isCategory())) {
            return false ;
        }
        return true;
    }
    
    /*
     * read/unread mark.
     */
    public boolean isRowUnread() {
        // Checks read state for the session's effective user name; a NotesException or a missing
        // entry is reported as read.
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(ve != null) {
            try {
                String user = DominoUtils.getCurrentSession().getEffectiveUserName();
                return !ve.getRead(user);
            }catch( NotesException ne) {
                return false;
            }
        }
        return false;
    }

    public boolean isRowUnread(String onBehalfOfUser) {
        DominoViewEntry ve = _dominoViewDataContainer.getViewEntry(dataControl, getRowIndex()) ;
        if(ve != null) {
            try {
                // Same as the no-argument form, but for the given user name.
                return !ve.getRead(onBehalfOfUser);
            }catch( NotesException ne) {
                return false;
            }
        }
        return false;
    }
    
    /*
     * Column method
     */

    /**
     * Check if a column is the categorized column.  
     */
    public boolean isColumnCategorized(String columnName) {
        return _dominoViewDataContainer.isColumnCategorized(columnName);
    }
    
    /**
     * Check if a column is sortable.
     * 
     * <p>A column cannot be sorted if either it is not sortable,
     * or the view is in category-sorted mode and the column is
     * not the categorized column.</p>
     * 
     * @return True - if the column can be sorted.
     */
    public boolean isColumnSortable(String columnName) {
        // An empty name is never sortable. With a category filter active, only the categorized
        // column may be sorted.
        if (StringUtil.isEmpty(columnName)) {
            return false;
        }
        if (!_dominoViewDataContainer.isColumnSortable(columnName)) {
            return false;
        }
        if (hasCategoryFilter() && !isColumnCategorized(columnName)) {
            return false;
        }
        return true;
    }
    
    public boolean isCategorized() {
        try {
            // A NotesException is treated as an uncategorized view.
            return _dominoViewDataContainer.isCategorized();
        }catch(NotesException ne) {
        }
        return false;
    }
    
    public int getCategoryCount() {
        try {
            // A NotesException is treated as zero categories.
            return _dominoViewDataContainer.getCategoryCount() ;
        }catch(NotesException ne) {
        }
        return 0;
    }
    
    public String getCategoryFilter() {
        return _dominoViewDataContainer.getCategoryFilter();
    }
    
    public boolean hasCategoryFilter() {
        return _dominoViewDataContainer.hasCategoryFilter();
    }
    
    public boolean hasKeysFilter() {
        return _dominoViewDataContainer.hasKeysFilter();
    }

    public boolean hasFTFilter() {
        return _dominoViewDataContainer.hasFTFilter();
    }
    
    public String getViewName() {
        return _dominoViewDataContainer.getViewName();
    }
}
