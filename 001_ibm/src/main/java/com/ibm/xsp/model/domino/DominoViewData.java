package com.ibm.xsp.model.domino;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.model.AbstractDataSource;
import com.ibm.xsp.model.AbstractViewDataSource;
import com.ibm.xsp.model.DataContainer;
import com.ibm.xsp.model.TabularDataSource;
import com.ibm.xsp.model.ViewDataContainer;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Vector;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;

import lotus.domino.View;

/**
 * Domino view data source.
 */
public class DominoViewData extends AbstractViewDataSource implements TabularDataSource {
	
	public static final String EXPAND_ALL = "expandAll";
	public static final String COLLAPSE_ALL = "collapseAll";
	
	// Saved values
    private String _viewName;
    private String _databaseName;
    
    private String _search;
    private int _searchMaxDocs;
    private String _categoryFilter;
    private String _parentId;
    private String _sortColumn;
    private String _sortOrder;
    private Object _keys;
    private boolean _keysExactMatch;
    private Object _startKeys;
    private int _expandLevel;
    private String _dataCache; 
    private Object _searchList;
    private boolean _searchExactMatch;
    private boolean _searchVariants;
    private boolean _searchFuzzy;

    private boolean _searchMaxDocs_set;
    private boolean _keysExactMatch_set;
    private boolean _expandLevel_set;
    private boolean _searchExactMatch_set;
    private boolean _searchVariants_set;
    private boolean _searchFuzzy_set;
    
	/**
	 * Snapshot of the property values computed when the runtime properties were initialized. While
	 * it exists, the getters return these values instead of the local fields or value bindings, so
	 * later changes to fields or bindings are not seen.
	 */
	protected static class ViewProperties extends AbstractDataSource.RuntimeProperties {
		private static final long serialVersionUID = 1L;
		String _computedDatabaseName;
		String _computedViewName;
		String _computedSearch;
		String _computedCategoryFilter;
		String _computedParentId;
		String _computedSortColumn;
		String _computedSortOrder;
		Object _computedKeys;
		Object _computedStartKeys;
		Object _computedSearchList;
		
	    /**
	     * Only the computed values are written; the other runtime fields of the base class are not
	     * touched here, and a current FacesContextEx is needed for the conversion of the
	     * object-valued fields.
	     */
	    private void writeObject(ObjectOutputStream oos) throws IOException {
    		FacesContextEx context = FacesContextEx.getCurrentInstance(); 
			StreamUtil.writeUTF(oos, _computedDatabaseName);
			StreamUtil.writeUTF(oos, _computedViewName);
			StreamUtil.writeUTF(oos, _computedSearch);
			StreamUtil.writeUTF(oos, _computedCategoryFilter);
			StreamUtil.writeUTF(oos, _computedParentId);
			StreamUtil.writeUTF(oos, _computedSortColumn);
			StreamUtil.writeUTF(oos, _computedSortOrder);
			// Keys, start keys and search list may hold values that are not serializable, so they
			// go through FacesUtil.objectToSerializable and are rebuilt by objectFromSerializable
			// on read.
			oos.writeObject(FacesUtil.objectToSerializable(context, _computedKeys));
			oos.writeObject(FacesUtil.objectToSerializable(context, _computedStartKeys));
			oos.writeObject(FacesUtil.objectToSerializable(context, _computedSearchList));
	    }
	    /**
	     * Fields must be read in exactly the order writeObject wrote them: seven UTF strings, then
	     * keys, start keys and search list. Reordering either method silently shifts values
	     * between fields.
	     */
	    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    	FacesContextEx context = FacesContextEx.getCurrentInstance();
			_computedDatabaseName = StreamUtil.readUTF(in);
			_computedViewName = StreamUtil.readUTF(in);
			_computedSearch = StreamUtil.readUTF(in);
			_computedCategoryFilter = StreamUtil.readUTF(in);
			_computedParentId = StreamUtil.readUTF(in);
			_computedSortColumn = StreamUtil.readUTF(in);
			_computedSortOrder = StreamUtil.readUTF(in);
			_computedKeys = FacesUtil.objectFromSerializable(context, in.readObject());
			_computedStartKeys = FacesUtil.objectFromSerializable(context, in.readObject());
			_computedSearchList = FacesUtil.objectFromSerializable(context, in.readObject());
    	}
	};
	
	@Override
	protected ViewProperties getRuntimeProperties() {
		return (ViewProperties)super.getRuntimeProperties();
	}
	protected AbstractDataSource.RuntimeProperties createRuntimeProperties() {
		return new ViewProperties();
	}
	@Override
	protected void initializeRuntimeProperties(AbstractDataSource.RuntimeProperties rtProps) {
		super.initializeRuntimeProperties(rtProps);
		ViewProperties p = (ViewProperties)rtProps;
		p._computedDatabaseName = getDatabaseName();
		p._computedViewName = getViewName();
		p._computedSearch = getSearch();
		p._computedCategoryFilter = getCategoryFilter();
		p._computedParentId = getParentId();
		p._computedSortColumn = getSortColumn();
		p._computedSortOrder = getSortOrder();
		p._computedKeys = getKeys();
		p._computedStartKeys = getStartKeys();
		p._computedSearchList = getSearchList();
	}
	
	public void readRequestParams(FacesContext context, Map<String, Object> requestMap) {
    	FacesContextEx contextEx = (FacesContextEx)context;
        String param;

        // Request parameters may be ignored altogether by option
        if(WhitelistUtil.isOptionIgnoreRequestParams(contextEx)) {
            return;
        }
        
        //Special indirect whitelist lookup for database name
        // usage 3: ignored, 4: disallowed, 2: allowed, otherwise checked against the whitelist
        param = (String)requestMap.get(prefixRequestParam("databaseName"));
        if (StringUtil.isNotEmpty(param)) {
        	int dbParamUsage = WhitelistUtil.getParamDatabaseNameUsage(contextEx);
        	// Usage 3 drops the parameter without any notice, while 4 and a failed whitelist check
        	// go to the handle methods instead of assigning.
        	if(3 != dbParamUsage) {
        		if(4 == dbParamUsage) {
        			WhitelistUtil.handleParamDisallowed(contextEx, param);
        		} else if(2 == dbParamUsage) {
                	_databaseName = param;
        		} else {
        			if(WhitelistUtil.isAllowedByWhitelist(contextEx, param)) {
        	        	_databaseName = param;
        			} else {
        				WhitelistUtil.handleParamDisallowByWhitelist(contextEx, param);
        			}
        		}
        	}
        }
        
        param = (String)requestMap.get(prefixRequestParam("viewName"));
        if (StringUtil.isNotEmpty(param)) {
        	_viewName = param;
        }
        
        param = (String)requestMap.get(prefixRequestParam("search"));
        if (StringUtil.isNotEmpty(param)) {
            _search = param;
        }
        
        // A value that does not parse leaves both the number and its _set flag unchanged, so the
        // getter keeps using the binding or default.
        param = (String)requestMap.get(prefixRequestParam("searchMaxDocs"));
        if (StringUtil.isNotEmpty(param)) {
            try {
                _searchMaxDocs = Integer.parseInt(param);
                _searchMaxDocs_set = true;
            } catch (NumberFormatException ex) {
                // Invalid numbers are ignored
            }
        }
        
        param = (String)requestMap.get(prefixRequestParam("categoryFilter"));
        if (StringUtil.isNotEmpty(param)) {
            _categoryFilter = param;
        }
        
        param = (String)requestMap.get(prefixRequestParam("parentId"));
        if (StringUtil.isNotEmpty(param)) {
            _parentId = param;
        }
        
        param = (String)requestMap.get(prefixRequestParam("sortColumn"));
        if (StringUtil.isNotEmpty(param)) {
            _sortColumn = param;
        }
        
        param = (String)requestMap.get(prefixRequestParam("sortOrder"));
        if (StringUtil.isNotEmpty(param)) {
            _sortOrder = param;
        }
        
        param = (String)requestMap.get(prefixRequestParam("expandLevel"));
        if (StringUtil.isNotEmpty(param)) {
            try {
                _expandLevel = Integer.parseInt(param);
                _expandLevel_set = true;
            } catch (NumberFormatException ex) {
                // Eat it
            }
        }
        
        // Keys, start keys and search list are taken as any non-null object, so an empty string
        // also replaces the current value, unlike the string parameters that skip empty input.
        Object keys = requestMap.get(prefixRequestParam("keys"));
        if (keys != null) {
            _keys = keys;
        }
        
        param = (String)requestMap.get(prefixRequestParam("keysExactMatch"));
        if (StringUtil.isNotEmpty(param)) {
            // Any text other than "true", ignoring case, parses to false, and the _set flag still
            // becomes true, so the value binding is no longer consulted.
            _keysExactMatch = Boolean.parseBoolean(param);
            _keysExactMatch_set = true;
        }
        
        //enable startKeys as a component property
        Object startKeys = requestMap.get(prefixRequestParam("startKeys"));
        if (startKeys != null) {
        	_startKeys = startKeys;
        }				
        
        Object searchList = requestMap.get(prefixRequestParam("searchList"));
        if (searchList != null) {
        	_searchList = searchList;
        }
        
        param = (String)requestMap.get(prefixRequestParam("searchExactMatch"));
        if (StringUtil.isNotEmpty(param)) {
            _searchExactMatch = Boolean.parseBoolean(param);
            _searchExactMatch_set = true;
        }
        
        param = (String)requestMap.get(prefixRequestParam("searchVariants"));
        if (StringUtil.isNotEmpty(param)) {
            _searchVariants = Boolean.parseBoolean(param);
            _searchVariants_set = true;
        }
        
        param = (String)requestMap.get(prefixRequestParam("searchFuzzy"));
        if (StringUtil.isNotEmpty(param)) {
            _searchFuzzy = Boolean.parseBoolean(param);
            _searchFuzzy_set = true;
        }

    }

    /**
     * Returns true if the data must be considered as read-only. 
     * <br>For a Domino view, the view is always read-only.
     * 
     * @see com.ibm.xsp.model.AbstractDataSource#isReadOnly(java.lang.Object)
     */
    public boolean isReadOnly(Object view) {
    	// Domino Views are always read only
    	return true;
    }
	
	public boolean isReadonly() {
    	// Domino Views are always read only
    	return true;
	}
    
	public boolean save(FacesContext context, DataContainer data) throws FacesExceptionEx {
		return false;
	}
	
// ====================================================================================
// Data access
// ====================================================================================

	/**
	 * Get the Domino view object associated with the data source.
	 */
	public Object getDataObject() {
		DominoViewDataContainer container = (DominoViewDataContainer)getDataContainer();
		return container==null ? null : container.getView();
	}

	/**
	 * Builds a key from the current property values so data sources with the same settings share
	 * an id. Empty strings, searchMaxDocs of zero or less and expandLevel below zero add nothing
	 * to the key.
	 */
	protected String composeUniqueId() {
		StringBuilder sb = new StringBuilder();
		
		// Prefix
		sb.append("NotesView|"); // avoid concat collisions with data sources having the same properties
		String prefix = getRequestParamPrefix();
		if(!StringUtil.isEmpty(prefix)) {
			sb.append('|');
			sb.append(prefix);
		}
		
		// Properties
		
		// Database name
		String dbName = getDatabaseName();
		if(!StringUtil.isEmpty(dbName)) {
			sb.append('|');
			sb.append(dbName);
		}
		String viewName = getViewName();
		if(!StringUtil.isEmpty(viewName)) {
			sb.append('|');
			sb.append(viewName);
		}
		String search = getSearch();
		if(!StringUtil.isEmpty(search)) {
			sb.append('|');
			sb.append(search);
		}
		int searchMaxDocs = getSearchMaxDocs();
		// The default searchMaxDocs is Integer.MAX_VALUE, so an unset value still appends
		// "|2147483647".
		if(searchMaxDocs>0) {
			sb.append('|');
			sb.append(Integer.toString(searchMaxDocs));
		}
		String catFilter = getCategoryFilter();
		if(!StringUtil.isEmpty(catFilter)) {
			sb.append('|');
			sb.append(catFilter);
		}
		String parentId = getParentId();
		if(!StringUtil.isEmpty(parentId)) {
			sb.append('|');
			sb.append(parentId);
		}
		int expandLevel = getExpandLevel();
		// The default expandLevel is Integer.MAX_VALUE, so this segment is present even when
		// nothing was set.
		if(expandLevel>-1) {
			sb.append('|');
			sb.append(Integer.toString(expandLevel));
		}
		Object keys = getKeys();
		if(keys!=null) {
			// A Vector contributes one segment per element; a vector with a null element throws
			// here, since toString is called on each element.
			if(keys instanceof Vector) {
				Vector vec = (Vector)keys;
				for(int i=0; i<vec.size(); i++) {
					sb.append('|');
					sb.append(vec.get(i).toString());				
				}
			} else {
				sb.append('|');
				sb.append(keys.toString());
			}
		}
		boolean keyExactMatch = isKeysExactMatch();
		// Boolean flags append only a bare "|true" with no name, so for example keysExactMatch
		// alone and searchFuzzy alone can give the same tail when the other segments match.
		if(keyExactMatch) {
			sb.append("|true");
		}
		Object startKey = getStartKeys();
		if(startKey!=null) {
			if(startKey instanceof Vector) {
				Vector vec = (Vector)startKey;
				for(int i=0; i<vec.size(); i++) {
					sb.append('|');
					sb.append(vec.get(i).toString());				
				}
			} else {
				sb.append('|');
				sb.append(startKey.toString());
			}
		}
		String sortColumn = getSortColumn();
		if(!StringUtil.isEmpty(sortColumn)) {
			sb.append('|');
			sb.append(sortColumn);
		}
		String sortOrder = getSortOrder();
		if(!StringUtil.isEmpty(sortOrder)) {
			sb.append('|');
			sb.append(sortOrder);
		}
		Object searchList = getSearchList();
		if(searchList!=null) {
			if(searchList instanceof Vector) {
				Vector vec = (Vector)searchList;
				for(int i=0; i<vec.size(); i++) {
					sb.append('|');
					sb.append(vec.get(i).toString());				
				}
			} else {
				sb.append('|');
				sb.append(searchList.toString());
			}
		}
		boolean searchExactMatch = isSearchExactMatch();
		if(searchExactMatch) {
			sb.append("|true");
		}
		boolean searchVariants = isSearchVariants();
		if(searchVariants) {
			sb.append("|true");
		}
		boolean searchFuzzy = isSearchFuzzy();
		if(searchFuzzy) {
			sb.append("|true");
		}
		
		return sb.toString();
	}
	
	public boolean isView(Object view) {
		// Compares references, not view identity, so a different View object for the same view
		// returns false.
		if(view==getView()) {
			return true;
		}
		return false;
	}
	
    /**
     * The container receives the values current at this moment; later changes to the properties do
     * not reach an already opened container.
     */
    protected ViewDataContainer doOpenView(FacesContext context) {
		DominoViewDataContainer container = new DominoViewDataContainer(getBeanId(), getUniqueId(), getViewName(), 
				getDatabaseName(), getSearch(), getSearchMaxDocs(), getCategoryFilter(), getParentId(), getSortColumn(), getSortOrder(), 
				getKeys(), isKeysExactMatch(), getStartKeys(), getExpandLevel(), getDataCache(), 
				getSearchList(), isSearchExactMatch(), isSearchVariants(), isSearchFuzzy());
		return container;
    }

	
	/**
	 * 	Domino view Data source uses DominoViewDataModel.
	 */
	public DataModel getDataModel() {
		DominoViewDataModel model = new DominoViewDataModel(this); 
		return model;
	}
	
	/**
	 * Returns the Domino view.
	 * <br>
	 * <br>Important.When using this method, you cannot assume any knowledge of the view position.
	 * <br>This has a major impact on any enumerations!!
	 * 
	 * @return lotus.domino.View
     * @ibm.api
	 */
    public View getView() {
		// The data object may be a View or a DominoViewDataModel; any other type, or no container,
		// yields null.
		Object data = getDataObject();
		if(data instanceof View) {
			return (View)data;
		}
		if(data instanceof DominoViewDataModel) {
			return ((DominoViewDataModel)data).getView();
		}
		return null;
    }

    /**
     * Returns the search query.
     * <br>Overrides local property value when specified.
     * 
     * @return java.lang.String
     * @ibm.api
     */    
    public String getSearch() {
		// Get the computed value
		if(hasRuntimeProperties()) {
			return getRuntimeProperties()._computedSearch;
		}
		if(_search!=null) {
			return _search;
		}
        ValueBinding valueBinding = getValueBinding("search");
        if (valueBinding != null) {
            return (String)valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }

    /**
     * Sets the search query.
     * 
     * @param search
     * @ibm.api
     */    
    public void setSearch(String search) {
    	_search = search;
    }
    
    /**
     * Returns the maximum number of documents that should be returned in a search.
     * <br>Overrides local property value when specified.
     * 
     * @return int
     * @ibm.api
     */    
    public int getSearchMaxDocs() {
        // If set, then return the value
        if (_searchMaxDocs_set) return _searchMaxDocs;

		// Get the computed value
        ValueBinding valueBinding = getValueBinding("searchMaxDocs");
        if (valueBinding != null) {
            Object result = valueBinding.getValue(FacesContext.getCurrentInstance());
            if (result != null) return ((Integer) result).intValue();
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Sets the maximum number of documents that should be returned in a search.
     * 
     * @param searchMaxDocs
     * @ibm.api
     */    
    public void setSearchMaxDocs(int searchMaxDocs) {
        _searchMaxDocs = searchMaxDocs;
        _searchMaxDocs_set = true;
    }

    /**
     * Returns the database name property value.
     * <br>Overrides local property value when specified.
     * 
     * @return java.lang.String
     * @ibm.api
     */    
    public String getDatabaseName() {
		// Get the computed value
		if(hasRuntimeProperties()) {
			return getRuntimeProperties()._computedDatabaseName;
		}
		if(_databaseName!=null) {
			return _databaseName;
		}
		// Otherwise, use the value binding
        ValueBinding valueBinding = getValueBinding("databaseName");
        if (valueBinding != null) {
            return (String)valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }

    /**
     * Sets the database name property value.
     * 
     * @param databaseName
     * @ibm.api
     */    
    public void setDatabaseName(String databaseName) {
    	_databaseName = databaseName;
    }

    /**
     * Returns the name or alias for this view or folder.
     * <br>Overrides local property value when specified.
     * 
     * @return java.lang.String
     * @ibm.api
     */    
    public String getViewName() {
        // Get the computed value
		if(hasRuntimeProperties()) {
			return getRuntimeProperties()._computedViewName;
		}
    	if(_viewName!=null) {
    		return _viewName;
    	}
        ValueBinding valueBinding = getValueBinding("viewName");
        if (valueBinding != null) {
            return (String)valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }

    /**
     * Sets the name or alias for this view or folder.
     * 
     * @param viewName
     * @ibm.api
     */    
    public void setViewName(String viewName) {
    	_viewName = viewName;
    }
    
    /**
     * Sets the category filter.
     * 
     * @param categoryFilter
     * @ibm.api
     */    
    public void setCategoryFilter(String categoryFilter) {
    	_categoryFilter = categoryFilter;
    }
    
    /**
     * Returns the category filter.
     * <br>Overrides local property value when specified.
     * 
     * @return java.lang.String
     * @ibm.api
     */    
    public String getCategoryFilter() {
        // Get the computed value
		if(hasRuntimeProperties()) {
			return getRuntimeProperties()._computedCategoryFilter;
		}
        if(_categoryFilter!=null) {
        	return _categoryFilter;
        }
        ValueBinding valueBinding = getValueBinding("categoryFilter");
        if (valueBinding != null) {
            return (String)valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    
    /**
     * Sets the parent ID.
     * 
     * @param parentId
     * @ibm.api
     */    
    public void setParentId(String parentId) {
    	_parentId = parentId;
    }

    /**
     * Returns the parent ID.
     * <br>Overrides local property value when specified.
     * 
     * @return java.lang.String
     * @ibm.api
     */    
    public String getParentId() {
        // Get the computed value
		if(hasRuntimeProperties()) {
			return getRuntimeProperties()._computedParentId;
		}
       	if(_parentId!=null) {
    		return _parentId;
    	}
        ValueBinding valueBinding = getValueBinding("parentId");
        if (valueBinding != null) {
            return (String)valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    
    /**
     * Sets the sort column.
     * 
     * @param sortColumn
     * @ibm.api
     */    
    public void setSortColumn(String sortColumn) {
    	_sortColumn = sortColumn;
    }

    /**
     * Returns the sort column.
     * <br>Overrides local property value when specified.
     * 
     * @return java.lang.String
     * @ibm.api
     */    
    public String getSortColumn() {
        // Get the computed value
		if(hasRuntimeProperties()) {
			return getRuntimeProperties()._computedSortColumn;
		}
        if(_sortColumn!=null) {
        	return _sortColumn;
        }
        ValueBinding valueBinding = getValueBinding("sortColumn");
        if (valueBinding != null) {
            return (String)valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }
    
    /**
     * Sets the sort order.
     * 
     * @param sortOrder
     * @ibm.api
     */    
    public void setSortOrder(String sortOrder) {
    	_sortOrder = sortOrder;
    }

    /**
     * Returns the sort order.
     * <br>Overrides local property value when specified.
     * 
     * @return java.lang.String
     * @ibm.api
     */    
    public String getSortOrder() {
        // Get the computed value
		if(hasRuntimeProperties()) {
			return getRuntimeProperties()._computedSortOrder;
		}
        if(_sortOrder!=null) {
        	return _sortOrder;
        }
        ValueBinding valueBinding = getValueBinding("sortOrder");
        if (valueBinding != null) {
            return (String)valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }

    /**
     * Sets the keys
     * 
     * @param keys if it is a Vector then all elements are used as Strings if not they are converted to Strings
     * @ibm.api
     */    
    public void setKeys(Object keys) {
    	_keys = keys;
    }
    
    /**
     * Returns the keys
     * <br>Overrides local property value when specified.
     * 
     * @return Object
     * @ibm.api
     */    
    public Object getKeys() {
        // Get the computed value
		if(hasRuntimeProperties()) {
			return getRuntimeProperties()._computedKeys;
		}
        if(_keys!=null) {
        	return _keys;
        }
        ValueBinding valueBinding = getValueBinding("keys");
        if (valueBinding != null) {
            return valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }

    
    /**
     * sets the keys exact match. When true use findByKey (which does only exact match), instead 
     * of getAllEntriesByKey (which does partial and case insensitive match) 
     * 
     * @param keysExactMatch
     */    
    public void setKeysExactMatch(boolean keysExactMatch) {
    	_keysExactMatch = keysExactMatch;
        _keysExactMatch_set = true;
    }
    
    /**
     * returns the keys exact match property value. See setKeysExactMatch
     * <br>Overrides local property value when specified.
     * 
     * @return boolean
     * @ibm.api
     */    
    public boolean isKeysExactMatch() {
        // If set, then return the value
        if (_keysExactMatch_set) return _keysExactMatch;

        ValueBinding _vb = getValueBinding("keysExactMatch");
        if (_vb != null) {
			Object _result = _vb.getValue(getFacesContext());
			// A binding that yields null reads as false rather than falling through to the local
			// field.
			if (_result == null) return (Boolean) false;
			return ((Boolean) _result).booleanValue();
        }
        // Fallback value if components should fail
        return _keysExactMatch;
    }

    /**
     * sets the starting keys.
     * 
     * @param startKeys if it is a Vector then all elements are used as Strings if not they are converted to Strings
     * @ibm.api
     */    
    public void setStartKeys(Object startKeys) {
    	_startKeys = startKeys;
    }
    
    /**
     * returns the starting keys propery value.
     * <br>Overrides local property value when specified.
     * 
     * @return Object
     * @ibm.api
     */    
    public Object getStartKeys() {
        // Get the computed value
		if(hasRuntimeProperties()) {
			return getRuntimeProperties()._computedStartKeys;
		}
        if(_startKeys!=null) {
        	return _startKeys;
        }
        ValueBinding valueBinding = getValueBinding("startKeys");
        if (valueBinding != null) {
            return valueBinding.getValue(FacesContext.getCurrentInstance());
        }
        return null;
    }

    /**
     * Sets the data cache for this view
     * 
     * @param dataCache The key for the cached view 
     */
    public void setDataCache(String dataCache) {
    	_dataCache = dataCache;
    }

    /**
     * Returns the data cache key for this view
     * <br>Overrides local property value when specified.
     * 
     * @return java.lang.String
     * @ibm.api
     */
    public String getDataCache() {
    	if(_dataCache!=null) {
    		return _dataCache;
    	}
        ValueBinding _vb = getValueBinding("dataCache");
        if (_vb != null) {
            return (String)_vb.getValue(getFacesContext());
        }
        return null;
    }
    
    /**
     * sets the level expansion.
     * 
     * @param expandLevel
     */    
    public void setExpandLevel(int expandLevel) {
    	_expandLevel = expandLevel;
        _expandLevel_set = true;
    }
    
    /**
     * returns the level expansion.
     * <br>Overrides local property value when specified.
     * 
     * @return int
     * @ibm.api
     */    
    public int getExpandLevel() {
        // If set, then return the value
        if (_expandLevel_set) return _expandLevel;

        ValueBinding valueBinding = getValueBinding("expandLevel");
        if (valueBinding != null) {
            Object result = valueBinding.getValue(getFacesContext());
            if (result != null) return ((Integer) result).intValue();
        }
        return Integer.MAX_VALUE;
    }

    
    /**
     * sets the searchList.
     * 
     * @param searchList if it is a Vector then all elements are used as Strings if not they are converted to Strings
     * @ibm.api
     */    
    public void setSearchList(Object searchList) {
    	_searchList = searchList;
    }
    
    /**
     * returns the searchList propery value.
     * <br>Overrides local property value when specified.
     * 
     * @return Object
     * @ibm.api
     */    
    public Object getSearchList() {
        // Get the computed value
		if(hasRuntimeProperties()) {
			return getRuntimeProperties()._computedSearchList;
		}
        if(_searchList!=null) {
        	return _searchList;
        }
        ValueBinding valueBinding = getValueBinding("searchList");
        if (valueBinding != null) {
            return valueBinding.getValue(getFacesContext());
        }
        return null;
    }

    /**
     * Sets the search exact match flag. True if search should be case sensitive.
     * 
     * @param searchExactMatch boolean
     * @ibm.api
     */    
    public void setSearchExactMatch(boolean searchExactMatch) {
    	_searchExactMatch = searchExactMatch;
    	_searchExactMatch_set = true;
    }

    /**
     * Returns the search exact match flag. True if search should be case sensitive. 
     * <br>Overrides local property value when specified.
     * 
     * @return boolean
     * @ibm.api
     */    
    public boolean isSearchExactMatch() {
        // If set, then return the value
        if (_searchExactMatch_set) return _searchExactMatch;

        ValueBinding _vb = getValueBinding("searchExactMatch");
        if (_vb != null) {
            Object _result = _vb.getValue(getFacesContext());
            if (_result == null) return (Boolean) false;
            return((Boolean) _result).booleanValue();
        }
        // Fallback value if components should fail
        return _searchExactMatch;
    }

    /**
     * Sets the searchVariants flag.  True if variants should be searched.
     * 
     * @param searchVariants boolean
     * @ibm.api
     */    
    public void setSearchVariants(boolean searchVariants) {
    	_searchVariants = searchVariants;
    	_searchVariants_set = true;
    }

    /**
     * Returns the searchVariants flag.  True if variants should be searched.
     * <br>Overrides local property value when specified.
     * 
     * @return boolean
     * @ibm.api
     */    
    public boolean isSearchVariants() {
        // If set, then return the value
        if (_searchVariants_set) return _searchVariants;

        ValueBinding _vb = getValueBinding("searchVariants");
        if (_vb != null) {
            Object _result = _vb.getValue(getFacesContext());
            if (_result == null) return (Boolean) false;
            return((Boolean) _result).booleanValue();
        }
        // Fallback value if components should fail
        return _searchVariants;
    }

    /**
     * Sets the searchFuzzy flag.  True if fuzzy search.
     * 
     * @param searchFuzzy boolean
     * @ibm.api
     */    
    public void setSearchFuzzy(boolean searchFuzzy) {
    	_searchFuzzy = searchFuzzy;
    	_searchFuzzy_set = true;
    }

    /**
     * Returns the searchFuzzy flag.  True if fuzzy search.
     * <br>Overrides local property value when specified.
     * 
     * @return boolean
     * @ibm.api
     */    
    public boolean isSearchFuzzy() {
        // If set, then return the value
        if (_searchFuzzy_set) return _searchFuzzy;

        ValueBinding _vb = getValueBinding("searchFuzzy");
        if (_vb != null) {
            Object _result = _vb.getValue(getFacesContext());
            if (_result == null) return (Boolean) false;
            return((Boolean) _result).booleanValue();
        }
        // Fallback value if components should fail
        return _searchFuzzy;
    }

// ====================================================================================
// State
// ====================================================================================
    
    @Override
	public Object saveState(FacesContext context) { 
        // A transient data source saves nothing, so restoreState must not be called with its null
        // state.
        if(isTransient()) {
            return null; 
        }
        // Slot order is a contract with restoreState: each index must be read back from the same
        // position. Adding a property means growing the array and appending at the end on both
        // sides, otherwise restored fields get the wrong values or a ClassCastException.
        Object[] va = new Object[24];
        va[0] = super.saveState(context);  
        va[1] = _viewName; 
        va[2] = _databaseName; 
        va[3] = _search; 
        va[4] = _searchMaxDocs; 
        va[5] = (_searchMaxDocs_set? Boolean.TRUE: Boolean.FALSE); 
        va[6] = _categoryFilter; 
        va[7] = _parentId; 
        va[8] = _sortColumn; 
        va[9] = _sortOrder; 
        va[10] = FacesUtil.objectToSerializable(context, _keys);
        va[11] = (_keysExactMatch? Boolean.TRUE: Boolean.FALSE); 
        va[12] = (_keysExactMatch_set? Boolean.TRUE: Boolean.FALSE); 
        va[13] = FacesUtil.objectToSerializable(context, _startKeys);
        va[14] = _expandLevel; 
        va[15] = (_expandLevel_set? Boolean.TRUE: Boolean.FALSE); 
        va[16] = _dataCache;
        va[17] = FacesUtil.objectToSerializable(context, _searchList);
        va[18] = (_searchExactMatch? Boolean.TRUE: Boolean.FALSE); 
        va[19] = (_searchExactMatch_set? Boolean.TRUE: Boolean.FALSE); 
        va[20] = (_searchVariants? Boolean.TRUE: Boolean.FALSE); 
        va[21] = (_searchVariants_set? Boolean.TRUE: Boolean.FALSE); 
        va[22] = (_searchFuzzy? Boolean.TRUE: Boolean.FALSE); 
        va[23] = (_searchFuzzy_set? Boolean.TRUE: Boolean.FALSE); 
        return va;
    }
    
    @Override
	public void restoreState(FacesContext context, Object state) {
        // Requires the exact 24-slot array from saveState; the unboxing casts throw on null or
        // wrong types in the primitive slots.
        Object[] va = (Object[]) state;
        super.restoreState(context, va[0]);  
        _viewName = (String)va[1];
        _databaseName = (String)va[2];
        _search = (String)va[3];
        _searchMaxDocs = (Integer)va[4];
        _searchMaxDocs_set = (Boolean)va[5];
        _categoryFilter = (String)va[6];
        _parentId = (String)va[7];
        _sortColumn = (String)va[8];
        _sortOrder = (String)va[9]; 
        _keys = FacesUtil.objectFromSerializable(context, va[10]);
        _keysExactMatch = (Boolean)va[11];
        _keysExactMatch_set = (Boolean)va[12];
        _startKeys = FacesUtil.objectFromSerializable(context, va[13]);
        _expandLevel = (Integer)va[14];
        _expandLevel_set = (Boolean)va[15];
        _dataCache = (String)va[16];
        _searchList = FacesUtil.objectFromSerializable(context, va[17]);
        _searchExactMatch = (Boolean)va[18];
        _searchExactMatch_set = (Boolean)va[19];
        _searchVariants = (Boolean)va[20];
        _searchVariants_set = (Boolean)va[21];
        _searchFuzzy = (Boolean)va[22];
        _searchFuzzy_set = (Boolean)va[23];
    }

}
