package com.ibm.xsp.model.domino;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.component.FacesDataIterator;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.event.FacesContextListener;
import com.ibm.xsp.model.AbstractDataContainer;
import com.ibm.xsp.model.ViewDataContainer;
import com.ibm.xsp.model.domino.wrapped.DominoViewEntry;
import com.ibm.xsp.model.domino.wrapped.DominoViewEntryArray;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Vector;

import javax.faces.context.FacesContext;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewColumn;

/**
 * Data of a Domino view data source kept between requests: the settings the view was opened
 * with, the navigator (position and expand/collapse state), the resort state and the window of
 * rows read last. The backend view is opened again in each request and released at its end.
 */
public class DominoViewDataContainer extends AbstractDataContainer implements ViewDataContainer {

    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_ROWS = 30;
    /**
     * Returned by getColumnValuesIndex for a column position out of range.
     */
    private static final int VALUES_INDEX_NONE = 65535;

    /** The settings the data source passed when the view was opened. */
    private static final class Settings implements Serializable {
        private static final long serialVersionUID = 1L;
        String viewName;
        String databaseName;
        String search;
        int searchMaxDocs;
        String categoryFilter;
        String parentId;
        String sortColumn;
        String sortOrder;
        Object keys;
        boolean keysExactMatch;
        Object startKeys;
        int expandLevel;
        String dataCache;
        Object searchList;
        boolean searchExactMatch;
        boolean searchVariants;
        boolean searchFuzzy;
    }

    /** What is known of the view columns, read once from the view. */
    private static final class Column implements Serializable {
        private static final long serialVersionUID = 1L;
        String itemName;
        String title;
        int valuesIndex;
        boolean category;
        boolean resortAscending;
        boolean resortDescending;
    }

    private Settings settings;
    private Column[] columns;
    private ViewNavigatorEx navigator;
    private DominoViewEntryArray entries;
    private String resortColumn;
    private int resortState;

    /**
     * Both are transient: they live for one request only. After deserialization they are null, so
     * getView opens the view again and installs a new listener.
     */
    private transient View view;
    private transient FacesContextListener contextListener;

    public DominoViewDataContainer(String beanId, String id, String viewName, String databaseName, String search, int searchMaxDocs,
            String categoryFilter, String parentId, String sortColumn, String sortOrder, Object keys, boolean keysExactMatch,
            Object startKeys, int expandLevel, String dataCache, Object searchList, boolean searchExactMatch, boolean searchVariants,
            boolean searchFuzzy) {
        super(beanId, id);
        settings = new Settings();
        settings.viewName = viewName;
        settings.databaseName = databaseName;
        settings.search = search;
        settings.searchMaxDocs = searchMaxDocs;
        settings.categoryFilter = categoryFilter;
        settings.parentId = parentId;
        settings.sortColumn = sortColumn;
        settings.sortOrder = sortOrder;
        settings.keys = keys;
        settings.keysExactMatch = keysExactMatch;
        settings.startKeys = startKeys;
        settings.expandLevel = expandLevel;
        settings.dataCache = dataCache;
        settings.searchList = searchList;
        settings.searchExactMatch = searchExactMatch;
        settings.searchVariants = searchVariants;
        settings.searchFuzzy = searchFuzzy;
        entries = new DominoViewEntryArray(this);
    }

    /**
     * For deserialization only: every field stays null until deserialize fills them, and most
     * methods dereference settings and entries.
     */
    public DominoViewDataContainer() {
    }

    // ==================================================================
    // Settings
    // ==================================================================

    public String getViewName() {
        return settings.viewName;
    }

    public String getDatabaseName() {
        return settings.databaseName;
    }

    public String getDataCache() {
        return settings.dataCache;
    }

    public String getCategoryFilter() {
        return settings.categoryFilter;
    }

    public boolean hasCategoryFilter() {
        return StringUtil.isNotEmpty(settings.categoryFilter);
    }

    public boolean hasKeysFilter() {
        return !DominoUtils.isKeysEmpty(settings.keys);
    }

    public boolean hasFTFilter() {
        return StringUtil.isNotEmpty(settings.search) || settings.searchList!=null;
    }

    // ==================================================================
    // View and navigator
    // ==================================================================

    /**
     * The backend view, opened on first use in the request. A missing view is an error.
     */
    public View getView() {
        if(view==null) {
            try {
                Database db = DominoUtils.openDatabaseByName(settings.databaseName);
                View v = db.getView(settings.viewName);
                // getView returns null for an unknown name; this becomes an error carrying the
                // view name.
                if(v==null) {
                    String message = StringUtil.format(ResourceHandler.getString("DominoViewDataContainer.Cannotopenview0"), settings.viewName); //$NON-NLS-1$
                    throw new FacesExceptionEx(message);
                }
                view = v;
                // Installed as soon as a view is opened, so the view is recycled at the end of the
                // same request.
                installFacesListener();
            } catch(NotesException ex) {
                throw new FacesExceptionEx(ex);
            }
        }
        return view;
    }

    /** The navigator, built from the settings and the resort state on first use. */
    private synchronized ViewNavigatorEx getNavigator() {
        if(navigator==null) {
            // The navigator is built from the database and view names, not from the view opened by
            // getView.
            ViewNavigatorFactory f = ViewNavigatorFactory.createFactory(settings.databaseName, settings.viewName);
            f.setCategoryFilter(settings.categoryFilter);
            f.setParentId(settings.parentId);
            f.setStartKeys(settings.startKeys);
            f.setKeys(settings.keys);
            f.setKeysExactMatch(settings.keysExactMatch);
            f.setFTSearch(settings.search);
            f.setFTSearchMaxDocs(settings.searchMaxDocs);
            f.setFTSearchList(settings.searchList);
            f.setFTSearchExactMatch(settings.searchExactMatch);
            f.setFTSearchVariants(settings.searchVariants);
            f.setFTSearchFuzzy(settings.searchFuzzy);
            // A resort replaces the configured sort only while both column and state are set;
            // resetResortState clears both together.
            if(resortColumn!=null && resortState!=0) {
                f.setSortColumn(resortColumn);
                f.setSortOrder(resortState);
            } else {
                f.setSortColumn(settings.sortColumn);
                f.setSortOrder(toSortOrder(settings.sortOrder));
            }
            ViewNavigatorEx nav = f.createNavigator();
            // A level of 0 or below leaves the navigator's own expand state.
            if(settings.expandLevel>0) {
                nav.setExpandLevel(settings.expandLevel);
            }
            navigator = nav;
        }
        return navigator;
    }

    /** 1 ascending, 2 descending, 0 the view's own order. */
    private static int toSortOrder(String sortOrder) {
        // Case is ignored: "Ascending" gives 1. Null or any other text gives 0.
        if(StringUtil.equalsIgnoreCase(sortOrder, "ascending")) { //$NON-NLS-1$
            return 1;
        }
        if(StringUtil.equalsIgnoreCase(sortOrder, "descending")) { //$NON-NLS-1$
            return 2;
        }
        return 0;
    }

    /**
     * Drops the rows read and, when asked, starts the navigation again (after documents were
     * added or removed).
     */
    public synchronized void refreshData(boolean resetNavigator) {
        entries.clear();
        // Rows are always dropped. A navigator not built yet needs no reset, since it will start
        // fresh anyway.
        if(resetNavigator && navigator!=null) {
            navigator.reset();
        }
    }

    /**
     * Reads the rows again before rendering (those kept from the last request, or read for this
     * request's events, may be gone or changed, or hold ids only) and releases the backend objects
     * at the end of the request.
     */
    public void installFacesListener() {
        if(contextListener==null) {
            FacesContextEx context = FacesContextEx.getCurrentInstance();
            // Outside a faces request no listener is installed: the view is neither released nor
            // the rows read again by this code. contextListener stays null, so the next call tries
            // again.
            if(context==null) {
                return;
            }
            contextListener = new FacesContextListener() {
                public void beforeContextReleased(FacesContext facesContext) {
                    releaseView();
                }
                public void beforeRenderingPhase(FacesContext facesContext) {
                    // Resets the navigation too, so rows read during event handling are not
                    // rendered stale.
                    refreshData(true);
                }
            };
            context.addRequestListener(contextListener);
        }
    }

    private synchronized void releaseView() {
        // Cleared so that the next request's getView installs a new listener.
        contextListener = null;
        if(entries!=null) {
            entries.discardWrappedObject();
        }
        if(navigator!=null) {
            // The navigator is recycled but kept, since it is serialized with the container. Only
            // the view is set to null.
            navigator.recycle();
        }
        if(view!=null) {
            try {
                view.recycle();
            } catch(NotesException ex) {
                // Released anyway
            }
            view = null;
        }
    }

    // ==================================================================
    // Rows
    // ==================================================================

    /** The number of rows known so far; -1 when not known yet. */
    public int getRowCount(FacesDataIterator dataControl) {
        // A negative count means unknown. The data control's window is read, with a negative first
        // clamped to 0, and the count is asked again; it can still be -1.
        if(getNavigator().getCount()<0) {
            // Unknown until read: read the window of the data control
            getViewEntry(dataControl, dataControl!=null ? Math.max(0, dataControl.getFirst()) : 0);
        }
        return getNavigator().getCount();
    }

    public boolean canHaveMoreRows() {
        return getNavigator().canHaveMoreRows();
    }

    public int hasMoreRows(FacesDataIterator dataControl, int maxCount) {
        return getNavigator().hasMoreRows(getView(), maxCount);
    }

    /**
     * The entry at a row index. When it is not in the window read last, the window of the data
     * control (first row, rows per page) holding it is read, or a window starting at it.
     */
    public synchronized DominoViewEntry getViewEntry(FacesDataIterator dataControl, int index) {
        if(index<0) {
            return null;
        }
        DominoViewEntry e = entries.get(index);
        if(e!=null) {
            return e;
        }
        // With 10 rows per page and first 20, index 25 reads rows 20 to 29. Index 35 is outside
        // that page and reads 35 to 44. Without a control, or with rows of 0 or less, 30 rows are
        // read.
        int first = index;
        int rows = DEFAULT_ROWS;
        if(dataControl!=null) {
            if(dataControl.getRows()>0) {
                rows = dataControl.getRows();
            }
            int f = dataControl.getFirst();
            if(f>=0 && index>=f && index<f+rows) {
                first = f;
            }
        }
        entries.readEntries(getNavigator(), getView(), first, rows);
        // Null when the index is past the end of the view.
        return entries.get(index);
    }

    // ==================================================================
    // Expand / collapse
    // ==================================================================

    public void toggle(String position) {
        // A position not reported collapsed is collapsed, even if it is not reported expanded
        // either.
        if(isCollapsed(position)) {
            expand(position);
        } else {
            collapse(position);
        }
    }

    public synchronized void expand(String position) {
        getNavigator().expand(position);
        // Expanding or collapsing shifts the row indexes, so the rows read are dropped.
        entries.clear();
    }

    public synchronized void collapse(String position) {
        getNavigator().collapse(position);
        entries.clear();
    }

    public boolean isCollapsed(String position) {
        return getNavigator().isCollapsed(position);
    }

    public boolean isExpanded(String position) {
        return getNavigator().isExpanded(position);
    }

    // ==================================================================
    // Columns
    // ==================================================================

    private synchronized Column[] getColumns() {
        if(columns==null) {
            try {
                // Columns are read once and kept in the serialized state. They are assigned only
                // after all have been read, so a failure leaves them null for a retry. The Vector
                // is recycled even on error.
                Vector<ViewColumn> cols = getView().getColumns();
                try {
                    Column[] c = new Column[cols.size()];
                    for(int i=0; i<c.length; i++) {
                        ViewColumn vc = cols.get(i);
                        c[i] = new Column();
                        c[i].itemName = vc.getItemName();
                        c[i].title = vc.getTitle();
                        c[i].valuesIndex = vc.getColumnValuesIndex();
                        c[i].category = vc.isCategory();
                        c[i].resortAscending = vc.isResortAscending();
                        c[i].resortDescending = vc.isResortDescending();
                    }
                    columns = c;
                } finally {
                    DominoUtils.recycle(cols);
                }
            } catch(NotesException ex) {
                throw new FacesExceptionEx(ex);
            }
        }
        return columns;
    }

    public int getColumnCount() {
        return getColumns().length;
    }

    /** Where the column's value is in the entry values; 65535 when the column has none. */
    public int getColumnValuesIndex(int column) {
        Column[] c = getColumns();
        // A column out of range gives 65535 rather than an exception.
        return (column>=0 && column<c.length) ? c[column].valuesIndex : VALUES_INDEX_NONE;
    }

    /**
     * The position of a column found by item name, then by title (case ignored); Integer.MIN_VALUE
     * when the view has no such column.
     */
    public int findColumnPosition(String columnName) {
        // Item names are matched before titles. If column 3 has item name "Date" and column 1 has
        // title "date", 3 is returned. A null or empty name gives Integer.MIN_VALUE.
        if(StringUtil.isEmpty(columnName)) {
            return Integer.MIN_VALUE;
        }
        Column[] c = getColumns();
        for(int i=0; i<c.length; i++) {
            if(StringUtil.equalsIgnoreCase(c[i].itemName, columnName)) {
                return i;
            }
        }
        for(int i=0; i<c.length; i++) {
            if(StringUtil.equalsIgnoreCase(c[i].title, columnName)) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    private Column findColumn(String columnName) {
        int pos = findColumnPosition(columnName);
        // Integer.MIN_VALUE is negative, so a missing column gives null.
        return pos>=0 ? getColumns()[pos] : null;
    }

    public boolean isColumnCategorized(String columnName) {
        Column c = findColumn(columnName);
        return c!=null && c.category;
    }

    public boolean isColumnSortable(String columnName) {
        // Sortable when the column can be resorted in either direction.
        return getResortType(columnName)!=0;
    }

    /** The position of the categorized column, -1 when the named column is not categorized. */
    public int getCategoryColumnIndex(String columnName) throws NotesException {
        // Gives -1 rather than Integer.MIN_VALUE, both for a missing column and for an
        // uncategorized one.
        int pos = findColumnPosition(columnName);
        if(pos>=0 && getColumns()[pos].category) {
            return pos;
        }
        return -1;
    }

    public boolean isCategorized() throws NotesException {
        return getView().isCategorized();
    }

    /** The number of leading categorized columns. */
    public int getCategoryCount() throws NotesException {
        Column[] c = getColumns();
        int n = 0;
        // Counts leading categories only: categories at positions 0, 1 and 3 give 2.
        while(n<c.length && c[n].category) {
            n++;
        }
        return n;
    }

    // ==================================================================
    // Resort: type 0 none, 1 ascending, 2 descending, 3 both;
    // state 0 none, 1 ascending, 2 descending
    // ==================================================================

    public int getResortType(String columnName) {
        Column c = findColumn(columnName);
        if(c==null) {
            return 0;
        }
        // Ascending and descending together give 3.
        return (c.resortAscending ? 1 : 0) + (c.resortDescending ? 2 : 0);
    }

    public int getResortState(String columnName) {
        // The name is compared ignoring case; every other column reports 0.
        if(resortColumn!=null && StringUtil.equalsIgnoreCase(resortColumn, columnName)) {
            return resortState;
        }
        return 0;
    }

    public String getResortColumn() {
        return resortColumn;
    }

    /** Makes the column unsorted if it is the resorted one; returns the state it had. */
    public synchronized int resetResortState(String columnName) {
        int old = getResortState(columnName);
        // Nothing changes, and the navigation is not restarted, unless this column is the resorted
        // one.
        if(old!=0) {
            resortColumn = null;
            resortState = 0;
            restartNavigation();
        }
        return old;
    }

    /**
     * Sorts the view on a column: "ascending", "descending" or "toggle" (ascending first, then
     * the other way). The navigation starts again on the new order.
     */
    public synchronized void setResortOrder(String columnName, String sortOrder) {
        int state;
        if(StringUtil.equalsIgnoreCase(sortOrder, "ascending")) { //$NON-NLS-1$
            state = 1;
        } else if(StringUtil.equalsIgnoreCase(sortOrder, "descending")) { //$NON-NLS-1$
            state = 2;
        } else {
            // Toggling turns 1 into 2, and 0 or 2 into 1. A column resortable only one way (type 1
            // or 2) is forced to that state; type 0 or 3 keeps the toggled state.
            state = getResortState(columnName)==1 ? 2 : 1;
            int type = getResortType(columnName);
            if(type==1 || type==2) {
                state = type;
            }
        }
        resortColumn = columnName;
        resortState = state;
        restartNavigation();
    }

    /** Drops the navigator and the rows read, so the navigation starts again on the current order. */
    private void restartNavigation() {
        // Dropped, so that getNavigator builds a new one with the current sort.
        if(navigator!=null) {
            navigator.recycle();
            navigator = null;
        }
        entries.clear();
    }

    // ==================================================================
    // Serialization
    // ==================================================================

    public void serialize(ObjectOutput out) throws IOException {
        // Lets the entries prepare their state before they are written.
        if(entries!=null) {
            entries.beforeSerializing();
        }
        // The write order must match the read order in deserialize exactly.
        out.writeObject(settings);
        out.writeObject(columns);
        out.writeObject(navigator);
        out.writeObject(resortColumn);
        out.writeInt(resortState);
        out.writeObject(entries);
    }

    public void deserialize(ObjectInput in) throws IOException {
        try {
            settings = (Settings)in.readObject();
            columns = (Column[])in.readObject();
            navigator = (ViewNavigatorEx)in.readObject();
            resortColumn = (String)in.readObject();
            resortState = in.readInt();
            entries = (DominoViewEntryArray)in.readObject();
            // A null array (written by a container that had none) is replaced by an empty one.
            // afterDeserializing attaches it to this container again.
            if(entries==null) {
                entries = new DominoViewEntryArray();
            }
            entries.afterDeserializing(this);
        } catch(ClassNotFoundException ex) {
            // deserialize declares IOException only, so ClassNotFoundException is wrapped with its
            // cause kept.
            IOException ioe = new IOException(ex.getMessage());
            ioe.initCause(ex);
            throw ioe;
        }
    }
}
