/*
 * Wraps one Domino view entry as a row of a view data model, copying its IDs, flags, counts and
 * indentation into fields when it is built so the row can still answer after the live entry is
 * dropped. Column values are read lazily by getColumnValuesEx, cached in a transient vector, and
 * looked up by name through the model's container. Column lookup, selection and expansion all go
 * through the data model, so setDataModel must be called before them. Externalization writes the
 * superclass state and then the copied fields in a fixed order that readExternal reads back the
 * same way. The transient cache and model reference are not restored.
 */
package com.ibm.xsp.model.domino.wrapped;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.ViewRowData;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.model.domino.DominoViewDataContainer;
import com.ibm.xsp.model.domino.DominoViewDataModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewColumn;
import lotus.domino.ViewEntry;

/**
 * Read-side row wrapper: every column is reported read-only and column writes are ignored.
 */
public class DominoViewEntry extends AbstractDominoViewEntry implements ViewRowData{

    /*
     * A row has a position in the data model. This position can be a single integer (index),
     * or a hierarchical value separated by a dot.
     */
    public static final char PATH_SEPARATOR = '.';
    
    
    // This field is set at the constructor, it names the database used to
    // reopen the document when the wrapped entry is no longer available
    protected String databaseName;
    
    // Universal ID used to reopen the document if needed
    protected String UNID;

    // Note ID of the entry
    protected String noteId;  
    
    // Position is the initial position of the entry in the source iterator
    protected String position;
    
    // Is the current row a category row
    protected boolean isCategory;
    // Is the current row a document
    protected boolean isDocument;
    // Is the current row a total row
    protected boolean isTotal;    
    // Are the Domino backend objects valid
    protected boolean isValid;    
    //  Is the current row a conflict (save conflict)
    protected boolean isConflict;
    
    /**
     * Sibling, child and descendant counts are copied from the entry at construction and stay zero
     * when the entry was not valid.
     */
    protected int siblingCount;
    
    protected int childCount;
    
    protected int descendantCount;
    
    // Indentation of the entry 
    protected int indentLevel;
    
    /**
     * Full-text search score copied from the entry; zero for invalid entries or entries built
     * without one.
     */
    protected int FTSearchScore;
    
    // Indentation of the column
    protected int columnIndentLevel;
    // Are the dates returned as Java objects or Notes DateTime objects?
    protected boolean preferJavaDate;

    // Cache the column values
    protected transient Vector _columnValuesEx;
    
    // Reference to the view data model instance 
    protected transient DominoViewDataModel _viewDataModel;

    //
    //Externalization
    //
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Superclass state goes first; readExternal must consume it first too, or every field
        // below shifts.
        super.writeExternal(out);

        // Strings go through writeObject so null values round-trip, since UNID and note ID stay
        // null for invalid entries.
        out.writeObject(databaseName);
        out.writeObject(UNID);
        out.writeObject(noteId);
        out.writeObject(position);
        
        // Booleans and ints use primitive writes; their order here is the wire format and must
        // match readExternal line for line.
        out.writeBoolean(isCategory);
        out.writeBoolean(isDocument);
        out.writeBoolean(isTotal);
        out.writeBoolean(isValid);
        out.writeBoolean(isConflict);

        out.writeInt(siblingCount);
        out.writeInt(childCount);
        out.writeInt(descendantCount);
        out.writeInt(indentLevel);
        out.writeInt(FTSearchScore);
        out.writeInt(columnIndentLevel);
        out.writeBoolean(preferJavaDate);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads mirror writeExternal exactly; reordering either side makes fields silently take
        // each other's values.
        super.readExternal(in);

        databaseName = (String)in.readObject();
        UNID = (String)in.readObject();
        noteId = (String)in.readObject();
        position = (String)in.readObject();
        
        isCategory = in.readBoolean();
        isDocument = in.readBoolean();
        isTotal = in.readBoolean();
        isValid = in.readBoolean();
        isConflict = in.readBoolean();

        siblingCount = in.readInt();
        childCount = in.readInt();
        descendantCount = in.readInt();
        indentLevel = in.readInt();
        FTSearchScore = in.readInt();
        columnIndentLevel = in.readInt();
        preferJavaDate = in.readBoolean();
    }
    
    //
    // Constructors
    //
    
    public DominoViewEntry() {
        
    }
    
    /**
     * Built without a backend entry, so only the database name and position are known; flags stay
     * false and IDs stay null.
     */
    public DominoViewEntry(String databaseName, String pos) {
        this.databaseName = databaseName; // If empty, the current database is used
        this.position = pos;
    }
    
    public DominoViewEntry(ViewEntry wrappedObject,String databaseName, String position) throws NotesException {
        super(wrappedObject);
        this.databaseName = databaseName; // If empty, the current database is used
        this.position = position;
                
        // The entry values are only read when the view entry is valid
        isValid = wrappedObject.isValid(); 
        // An invalid entry leaves every copied field at its default, so isValid is the only
        // meaningful flag for such rows.
        if(isValid) {  
            UNID = wrappedObject.getUniversalID();
            if(UNID!=null && UNID.length()==0) {
                UNID= "";
            }
            noteId = wrappedObject.getNoteID();
            if(noteId!=null && noteId.length()==0) {
                noteId= "";
            }
            isCategory = wrappedObject.isCategory();
            isDocument = wrappedObject.isDocument();
            isTotal = wrappedObject.isTotal();
            isConflict = wrappedObject.isConflict();
            siblingCount = wrappedObject.getSiblingCount();
            childCount = wrappedObject.getChildCount();
            descendantCount = wrappedObject.getDescendantCount();
            indentLevel = wrappedObject.getIndentLevel();
            FTSearchScore = wrappedObject.getFTSearchScore();
            columnIndentLevel = wrappedObject.getColumnIndentLevel();
        }
    }
    
    /**
     * A null, empty or "full" cache mode keeps the copied values and calls clearTransientValues;
     * any other mode, e.g. "id", calls clearValues. In both cases the live entry, column cache and
     * model reference are dropped.
     */
    public void discardWrappedObject(String dataCache) {
        boolean fullCache = StringUtil.isEmpty(dataCache) || StringUtil.equals(dataCache,"full");
        if(fullCache) {
            clearTransientValues();
        } else {    
            clearValues();
        }
        _wrappedObject = null;
        // Clearing the cache means column values are read again once a live entry and model are
        // attached.
        _columnValuesEx = null;
        // After this, setDataModel must be called again before column lookup, selection or
        // expansion.
        _viewDataModel = null;
    }
    
    public String getDatabaseName() throws NotesException {
        return databaseName;
    }
    
    /**
     * A null or empty name resolves to the current database; any other name is opened explicitly.
     */
    private Database openDatabase() throws NotesException {
        if(StringUtil.isEmpty(databaseName)) {
            return DominoUtils.getCurrentDatabase();
        } else {
            return DominoUtils.openDatabaseByName(databaseName);
        }    
    }
    
    public int getChildCount() {
        return childCount;
    }

    public int getColumnIndentLevel() {
        return columnIndentLevel;
    }
    
    /**
     * Defers the lookup until getValue is called, so each call goes through getColumnValue and its
     * cache.
     */
    class DominoColumnInfo implements ColumnInfo {
        
        private String _columnName;
        
        public DominoColumnInfo(String columnName) {
            this._columnName = columnName;
        }

        public Object getValue() {
            return DominoViewEntry.this.getColumnValue(_columnName);
        }
    };
    
    public ViewRowData.ColumnInfo getColumnInfo(String columnName) {
        return new DominoColumnInfo(columnName);
    }
    
    
    /**
     * Fills the cache on first use, resolves the column's index through the model's container, and
     * returns the cached value at that index. An unknown column or an index past the cache raises
     * FacesExceptionEx, and NotesException is rewrapped the same way.
     */
    public Object getColumnValue(String columnName) {
        try {
            if(_columnValuesEx==null) {
                _columnValuesEx = getColumnValuesEx();
            }
            
            if(DominoLogger.VIEW.isTraceDebugEnabled()) {
                String pos = getPosition(PATH_SEPARATOR);
                // Column metadata is traced only for the first entry at each of the first four
                // depths, so the listing is not repeated for every row.
                if(StringUtil.equals(pos,"1") || StringUtil.equals(pos,"1.1") || StringUtil.equals(pos,"1.1.1") || StringUtil.equals(pos,"1.1.1.1")) {
                    View view = getView();
                    Vector<ViewColumn> cols = view.getColumns();
                    try {
                        DominoLogger.VIEW.traceDebug("view.getColumns(), #Col={0}",cols.size());
                        for(int i=0; i<cols.size(); i++) {
                            ViewColumn vc = cols.get(i);
                            DominoLogger.VIEW.traceDebug("    Col #{0}={1},{2}",i,vc.getItemName(),vc.getTitle());
                        }
                    } finally {
                        // Recycling in finally frees the backend column objects even if tracing
                        // throws.
                        DominoUtils.recycle(cols);
                    }
                
                    Vector<String> colName = view.getColumnNames();
                    DominoLogger.VIEW.traceDebug("view.getColumnNames(), #Col={0}",colName.size());
                    for(int i=0; i<colName.size(); i++) {
                        String n = colName.get(i);
                        DominoLogger.VIEW.traceDebug("    Col #{0}={1}",i,n);
                    }
                }
                StringBuilder b = new StringBuilder();
                b.append(StringUtil.format("view.getColumnValues(), #Col={0}, [",_columnValuesEx.size()));
                for(int i=0; i<_columnValuesEx.size(); i++) {
                    Object val = _columnValuesEx.get(i);
                    if(i>0) {
                        b.append(", ");
                    }
                    b.append(StringUtil.format("{0}",val));
                }
                b.append("]");
                DominoLogger.VIEW.traceDebug(b.toString());
            }
            
            int colIndex = _viewDataModel.getDominoViewDataContainer().findColumnPosition(columnName);
            // Example: the container knows 5 columns but the entry gives 4 values, so index 4 is
            // rejected as a missing column rather than returning a stale value.
            if((colIndex==Integer.MIN_VALUE) || (colIndex>=_columnValuesEx.size()) ) {
                // Error, the column does not exist in the view
                String message = ResourceHandler.getString("DominoViewRowData.View0doesnotcontaincolumnnamed1");
                message = StringUtil.format(message, new Object[]{getView().getName(),columnName});
                throw new FacesExceptionEx(message);
            }
            // Negative indexes other than Integer.MIN_VALUE fall through to null instead of
            // throwing.
            if(colIndex>=0 && colIndex<_columnValuesEx.size()) {
                Object returnValue = _columnValuesEx.get(colIndex);
                return returnValue;
            }
            return null;
        } catch(NotesException ne) {
            throw new FacesExceptionEx(ne);
        }
    }

    public void setColumnValue(String columnName, Object value) {
        // Not supported
    }

    /**
     * When the entry yields fewer values than the container has columns, nulls are inserted at
     * columns whose values index is 65535 and later values shift right. Example: 4 columns, values
     * [a,b,c], column 1 marked; setSize gives [a,b,c,null], diff 1, and the insert at 1 gives
     * [a,null,b,c,null], then the loop stops.
     */
    public Vector getColumnValuesEx() throws NotesException {
        // A cached vector is returned as is; recycle and discardWrappedObject reset it.
        if(_columnValuesEx!=null) {
            return _columnValuesEx;
        }
        _columnValuesEx = getJavaColumnValues();
        // Re-arrange the values if needed
        DominoViewDataContainer container = _viewDataModel.getDominoViewDataContainer();
        // Equal sizes skip the re-arrangement entirely, so the container's value indexes are only
        // consulted on a mismatch.
        if(_columnValuesEx.size()!=container.getColumnCount()) {
            int colCount = container.getColumnCount();
            int diff = colCount - _columnValuesEx.size(); 
            _columnValuesEx.setSize(colCount);
            for(int i=0; i<colCount; i++) {
                int colIdx = container.getColumnValuesIndex(i);
                // 65535 marks a column without a value in the entry
                if(colIdx==65535) {
                    _columnValuesEx.add(i,null);
                    diff--;
                }
                if(diff==0) {
                    break;
                }
            }
        }   
        return _columnValuesEx;
    }

    public DominoViewDataModel getDataModel() {
        return _viewDataModel;
    }
    
    public void setDataModel(DominoViewDataModel viewDataModel) {
        _viewDataModel = viewDataModel;
    }
    
    public int getDescendantCount() {
        return descendantCount;
    }
    
    public Document getDocument() throws NotesException {
        // Without a live entry the document is fetched by universal ID, which is null unless the
        // entry was valid when wrapped.
        if(getViewEntry()==null) {
            // Must open the database
            return openDatabase().getDocumentByUNID(getUniversalID());
        }
        return getViewEntry().getDocument();
    }
    
    public int getFTSearchScore() {
        return FTSearchScore;
    }
    
    public int getIndentLevel() {
        return indentLevel;
    }
    
    public String getNoteID() {
        return noteId;
    }
    
    /**
     * Null once the live entry is gone; the parent cannot be rebuilt from the copied fields.
     */
    public Object getParent() throws NotesException {
        if(getViewEntry()==null) {
            return null;
        }
        return getViewEntry().getParent();
    }

    /**
     * The position captured at construction, still available after the live entry is discarded.
     */
    public String getNavigatorPosition() {
        return position;
    }
    public String getPosition() {
        return getNavigatorPosition();
    }
    /**
     * Asks the live entry and returns null once it is discarded, unlike getNavigatorPosition.
     */
    public String getPosition(char separator) throws NotesException {
        if(getViewEntry()==null) {
            return null;
        }
        return getViewEntry().getPosition(separator);
    }

    /**
     * Reports unread whenever no live entry is attached, regardless of the document's actual
     * state.
     */
    public boolean getRead() throws NotesException {
        if(getViewEntry()==null) {
            return false;
        }
        return getViewEntry().getRead();
    }
    
    public boolean getRead(String userName) throws NotesException {
        if(getViewEntry()==null) {
            return false;
        }
        return getViewEntry().getRead(userName);
    }

    public int getSiblingCount() {
        return siblingCount;
    }

    public String getUniversalID() {
        return UNID;
    }
    
    /**
     * Fixed names are checked before columns, so a column called "id" or "selected" can only be
     * reached through getColumnValue.
     */
    public Object getValue(String name) { 
        if("openPageURL".equals(name)) {                /* LINT : Literal first for nullable objects. */
            return getOpenPageURL(null,false);
        }
        if("columnIndentLevel".equals(name)) {          /* LINT : Literal first for nullable objects. */
            return getColumnIndentLevel();
        }
        if("childCount".equals(name)) {                 /* LINT : Literal first for nullable objects. */
            return getChildCount();
        }
        // The hex note ID becomes an int: "1F2A" gives 7978; values beyond int range are truncated
        // by the cast.
        if("noteID".equals(name)) {                     /* LINT : Literal first for nullable objects. */
            // Parsing the note ID string throws NumberFormatException if the ID is null or not in
            // hexadecimal form.
            return Integer.valueOf((int)Long.parseLong(getNoteID(), 16));
        }
        if("selected".equals(name)) {                   /* LINT : Literal first for nullable objects. */
            return isSelected();
        }
        // responseLevel and responseCount are aliases for the column indent level and the child
        // count.
        if("responseLevel".equals(name)) {              /* LINT : Literal first for nullable objects. */
            return getColumnIndentLevel();
        }
        if("responseCount".equals(name)) {              /* LINT : Literal first for nullable objects. */
            return getChildCount();
        }
        // Unlike "noteID", this returns the raw hexadecimal string.
        if("id".equals(name)) {                          /* LINT : Literal first for nullable objects. */
            // Note Id is a string
            return getNoteID();
        }        
        
        return getColumnValue(name);
    }
    
    protected View getView() throws NotesException {
        return _viewDataModel.getView();
    }
    
    public boolean isCategory() {
        return isCategory;
    }
    
    public boolean isConflict() {
        return isConflict;
    }
    
    public boolean isDocument() {
        return isDocument;
    }

    public boolean isReadOnly(String columnName) { 
        return true;
    }
    
    /**
     * Selection is kept in the model by ID, so it survives the row objects being rebuilt.
     */
    public boolean isSelected() {
        return _viewDataModel.isSelectedId(getId());
    }
    public void setSelected(boolean selected) {
        if(selected) {
            _viewDataModel.addSelectedId(getId());
        } else {
            _viewDataModel.removeSelectedId(getId());
        }
    }
    
    /**
     * Expansion state is keyed by the captured position string, which getPosition returns
     * unchanged.
     */
    public boolean isExpanded() {
        return _viewDataModel.isRowExpanded(getPosition());
    }
    /**
     * Uses the position field directly, the same value isExpanded and toggleExpanded read via
     * getPosition.
     */
    public void setExpanded(boolean expanded) {
        if(expanded) {
            _viewDataModel.expandRow(position);
        } else {
            _viewDataModel.collapseRow(position);
        }
    }
    public void toggleExpanded() {
        _viewDataModel.toggleRow(getPosition());
    }
    
    public boolean isTotal() {
        return isTotal;
    }

    public boolean isValid() {
        return isValid;
    }
    
    /**
     * Dropping the cache makes the next column read reload from the entry instead of reusing old
     * values.
     */
    public void recycle() throws NotesException {
        super.recycle();
        _columnValuesEx = null;
    }
    
    /**
     * Same cache reset as recycle(), after the superclass handles the given vector.
     */
    public void recycle(Vector toRecycle) throws NotesException {
        super.recycle(toRecycle);
        _columnValuesEx = null;
    }

    @Override
    public boolean isPreferJavaDates() throws NotesException {
        return preferJavaDate;
    }

    @Override
    public void setPreferJavaDates(boolean javaDate) throws NotesException {
        this.preferJavaDate = javaDate;
    }

    /**
     * True only when the xsp.domino.view.navigator property equals "ext85x" ignoring case.
     */
    private static boolean isViewNavigator85x() {
        FacesContextEx context = FacesContextEx.getCurrentInstance();
        String viewNavigator = context.getProperty("xsp.domino.view.navigator");
        if (StringUtil.equalsIgnoreCase("ext85x", viewNavigator))
           return true;
        
        return false;
        
    }
}
