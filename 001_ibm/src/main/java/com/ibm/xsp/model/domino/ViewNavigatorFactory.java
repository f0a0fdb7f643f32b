package com.ibm.xsp.model.domino;

import com.ibm.commons.extension.ExtensionManager;
import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.TDiag;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.model.domino.viewnavigator.FTViewNavigatorEx;
import com.ibm.xsp.model.domino.viewnavigator.NOIViewNavigatorEx;
import com.ibm.xsp.model.domino.viewnavigator.NOIViewNavigatorEx9;
import com.ibm.xsp.model.domino.viewnavigator.NativeViewNavigatorEx;
import com.ibm.xsp.model.domino.viewnavigator.SearchKeyViewNavigatorEx;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Factory class used to create view navigator.
 * <p>There are several implementations of the ViewNavigator abstraction:</p>
 * <ul>
 * <li>NOI implementations: standard (by position) or based on a note id</li>
 * <li>Native implementation: based on the native view object</li>
 * </ul>
 * <p>This Factory implementation supports an extensible mechanism to allow 3rd parties to control the 
 * creation of such navigators, through the extension point {@link #EXTENSION_NAME}.</p>
 * <p>In addition to that, the Factory class determines the type of Navigator to manage
 * from the XPages runtime options specified on the Application.</p>
 */
public class ViewNavigatorFactory implements Serializable {
    
    /**
     * Serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Navigator type codes returned by findNavigatorType and dispatched on in createNavigator. The
     * values only need to be distinct from each other.
     */
    private static final int NAV_STANDARD = 0;
    private static final int NAV_BY_NOTEID = 1;
    private static final int NAV_NATIVE = 10;

    private static final int DEFAULT_NAV = NAV_STANDARD;
    
    /**
     * Extension point for custom implementations.
     */    
    public static final String EXTENSION_NAME = "com.ibm.xsp.model.domino.ViewNavigatorFactory";
    
    /**
     * Create a Navigator factory.
     * @param dbName
     * @param viewName
     * @return Navigator factory instance (always not null)
     */
    public static final ViewNavigatorFactory createFactory(String dbName, String viewName) {
        // The list stays null if the extension lookup failed at class load. Factories are tried in
        // the order found, and the first non-null result wins.
        if(factories!=null) {
            for(Iterator<Factory> it=factories.iterator(); it.hasNext(); ) {
                Factory f = it.next();
                ViewNavigatorFactory nav = f.createFactory(dbName,viewName);
                if(nav!=null) {
                    return nav;
                }
            }
        }
        // Reached when no extension factory handles this database and view pair.
        return new ViewNavigatorFactory();
    }
    
    private static List factories;
    static {
        // Any Throwable from the lookup is swallowed and leaves factories null, so createFactory
        // falls back to the plain class instead of the class failing to initialize.
        try {
            factories = ExtensionManager.findServices(null, ViewNavigatorFactory.class, ViewNavigatorFactory.EXTENSION_NAME);
        } catch (Throwable e) {
        }
    }
    
    /**
     * Extension contract: return null to let the next factory, or the built-in default, handle the
     * request.
     */
    public static interface Factory {
        /**
         * Open a view or folder using the given database name
         * @param dbName Database Name
         * @param viewName View or folder name
         * @return null if it is not handled by this factory, a nav otherwise
         */
        ViewNavigatorFactory createFactory(String dbName, String viewName);
    }
    
    private boolean unreadMarks;
    private String category;
    private String parentId;
    private Object startKeys;
    private Object keys;
    private boolean keysExactMatch;
    private String ftSearch;
    private int ftSearchMaxDocs;
    private Object ftSearchList;
    private boolean ftSearchExactMatch;
    private boolean ftSearchVariants;
    private boolean ftSearchFuzzy;
    private String sortColumn;
    private int sortOrder;
    
    public ViewNavigatorFactory() {
    }
    
    public boolean isUnreadMarks() {
        return unreadMarks;
    }
    public void setUnreadMarks(boolean unreadMarks) {
        this.unreadMarks = unreadMarks;
    }
    
    public String getCategoryFilter() {
        return category;
    }
    public void setCategoryFilter(String category) {
        this.category = category;
    }
    
    public String getParentId() {
        return parentId;
    }
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
    
    public Object getStartKeys() {
        return startKeys;
    }
    public void setStartKeys(Object startKeys) {
        this.startKeys = startKeys;
    }
    
    public String getSortColumn() {
        return sortColumn;
    }
    public void setSortColumn(String column) {
        this.sortColumn = column;
    }
    
    public int getSortOrder() {
        return sortOrder;
    }
    public void setSortOrder(int order) {
        this.sortOrder = order;
    }
    
    public Object getKeys() {
        return keys;
    }
    public void setKeys(Object keys) {
        this.keys = keys;
    }
    
    public boolean getKeysExactMatch() {
        return keysExactMatch;
    }
    public void setKeysExactMatch(boolean keysExactMatch) {
        this.keysExactMatch = keysExactMatch;
    }
    
    public String getFTSearch() {
        return ftSearch;
    }
    public void setFTSearch(String ftSearch) {
        this.ftSearch = ftSearch;
    }
    
    public int getFTSearchMaxDocs() {
        return ftSearchMaxDocs;
    }
    public void setFTSearchMaxDocs(int ftSearchMaxDocs) {
        this.ftSearchMaxDocs = ftSearchMaxDocs;
    }
    
    public Object getFTSearchList() {
        return ftSearchList;
    }
    public void setFTSearchList(Object ftSearchList) {
        this.ftSearchList = ftSearchList;
    }
    
    public boolean isFTSearchExactMatch() {
        return ftSearchExactMatch;
    }
    public void setFTSearchExactMatch(boolean ftSearchExactMatch) {
        this.ftSearchExactMatch = ftSearchExactMatch;
    }
    
    public boolean isFTSearchVariants() {
        return ftSearchVariants;
    }
    public void setFTSearchVariants(boolean ftSearchVariants) {
        this.ftSearchVariants = ftSearchVariants;
    }
    
    public boolean isFTSearchFuzzy() {
        return ftSearchFuzzy;
    }
    public void setFTSearchFuzzy(boolean ftSearchFuzzy) {
        this.ftSearchFuzzy = ftSearchFuzzy;
    }
    
    // =======================================================================
    // View Navigators Management
    // =======================================================================
    
    /**
     * Create the navigator base on the current factory state.
     * This implementation is able to create a text search navigator, a key navigator
     * or a 'normal' navigator.
     * @return
     */
    public ViewNavigatorEx createNavigator() {
        // Simple check for a full text search
        // You can't use both
        String ftSearch = getFTSearch();
        // Full text search takes precedence over keys and over the navigator type option. A
        // non-null search list selects it even when the query string is empty.
        if(StringUtil.isNotEmpty(ftSearch) || getFTSearchList()!=null) {
            ViewNavigatorEx nav = new FTViewNavigatorEx(isUnreadMarks(),ftSearch, getFTSearchMaxDocs(),getFTSearchList(),
                    isFTSearchExactMatch(),isFTSearchVariants(),isFTSearchFuzzy(),
                    getSortColumn(),getSortOrder()==1);
            return nav;
        }
        // Not able to use both keys and folder
        Object keys = getKeys();
        // Keys are consulted only when no full text search is set, and they also override the
        // navigator type option.
        if(!DominoUtils.isKeysEmpty(keys)) {
            ViewNavigatorEx nav = new SearchKeyViewNavigatorEx(isUnreadMarks(),keys,getKeysExactMatch(),getSortColumn(),getSortOrder());
            return nav;
        }
        
        ViewNavigatorEx nav = null;
        int navType = findNavigatorType(); 
        // A type code with no case here leaves nav null and is handled below.
        switch(navType) {
            case NAV_BY_NOTEID:
                nav = new NOIViewNavigatorEx9(this);
                break;
            case NAV_NATIVE:
                nav = NativeViewNavigatorEx.createNavigator(this);
                break;
            case NAV_STANDARD:
                nav = new NOIViewNavigatorEx(this);
                break;
        }
        // Covers both an unmatched type code and a null result from the native navigator factory.
        if(nav==null) {
            // Use the default
            nav = new NOIViewNavigatorEx(this);
        }
        return nav;
    }
    
    /**
     * Find the navigator type to use.
     * @return 0 (NAV_STANDARD) unless there is a specific option specified on the Application.
     */
    public int findNavigatorType() {
        // Check the option specified on the application
        try {
            // Any failure while reading the option, thrown from anywhere in this block, is caught
            // and yields the default type.
            String nav = FacesContextEx.getCurrentInstance().getProperty("xsp.domino.view.navigator");
            if(StringUtil.isNotEmpty(nav)) {
                // Matching ignores case, so "Native" and "NATIVE" both select the native
                // navigator. Surrounding spaces are kept, so " native" falls through to the
                // default.
                nav = nav.toLowerCase();
                if(StringUtil.equals(nav,"native")) {
                    if (DominoLogger.VIEW_NAV.isTraceDebugEnabled()) {
                        DominoLogger.VIEW_NAV.traceDebug("Native XPages view enabled - For experimentation only!");
                    }
                    return NAV_NATIVE;
                }
                // "standard" and "byposition" are synonyms, as are "bynoteid" and "ext900" below.
                if(StringUtil.equals(nav,"standard") || StringUtil.equals(nav,"byposition")) {
                    if (DominoLogger.VIEW_NAV.isTraceDebugEnabled()) {
                        TDiag.console("Standard XPages view enabled");
                    }
                    return NAV_STANDARD;
                }
                if(StringUtil.equals(nav,"bynoteid") || StringUtil.equals(nav,"ext900")) {
                    if (DominoLogger.VIEW_NAV.isTraceDebugEnabled()) {
                        TDiag.console("High performance XPages view navigator enabled (based on noteId)");
                    }
                    return NAV_BY_NOTEID;
                }
            }
        } catch (Throwable t) {
        }
        // Reached for an empty, unrecognized or unreadable option.
        if (DominoLogger.VIEW_NAV.isTraceDebugEnabled()) {
            TDiag.console("Use default navigator");
        }
        return DEFAULT_NAV;
    }
}
