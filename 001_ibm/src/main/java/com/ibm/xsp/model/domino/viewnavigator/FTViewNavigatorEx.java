/*
 * Builds the entry collection for a full-text search over a view. When a query string is given, it
 * wins over ftSearchList. A list is used only if it is a String or a List; any other type runs no
 * search. Each search records its result count as the total. The collection returned is
 * view.getAllEntries, which reflects the view as filtered by that search. Sort column and order
 * are kept in their own fields, and these override the inherited accessors.
 */
package com.ibm.xsp.model.domino.viewnavigator;

import com.ibm.commons.util.StringUtil;

import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntryCollection;

public class FTViewNavigatorEx extends AbstractViewCollectionNavigator {
	private static final long serialVersionUID = 1L;
	
	private String ftSearch;
	/**
	 * Passed as the maximum document count for every search call.
	 */
	private int ftSearchMaxDoxs;
	private Object ftSearchList;
	private boolean ftSearchExactMatch;
	private boolean ftSearchVariants;
	private boolean ftSearchFuzzy;
	private String ftSortColumn;
	private int ftSortOrder;
	
	public FTViewNavigatorEx(boolean unreadMarks, String ftSearch, int ftSearchMaxDoxs) {
		super(unreadMarks);
		this.ftSearch = ftSearch;
		this.ftSearchMaxDoxs = ftSearchMaxDoxs;
	}
	
	public FTViewNavigatorEx(boolean unreadMarks, String ftSearch, int ftSearchMaxDoxs, 
			Object ftSearchList, boolean ftSearchExactMatch, boolean ftSearchVariants, boolean ftSearchFuzzy, 
			String ftSortColumn, boolean ftSortColumnAscending
			) {
		super(unreadMarks);
		this.ftSearch = ftSearch;
		this.ftSearchMaxDoxs = ftSearchMaxDoxs;
		this.ftSearchList = ftSearchList;
		this.ftSearchExactMatch = ftSearchExactMatch;
		this.ftSearchVariants = ftSearchVariants;
		this.ftSearchFuzzy = ftSearchFuzzy;
		this.ftSortColumn = ftSortColumn;
		// Ascending maps to 1 and descending to 0. isSortColumnAscending treats only 1 as
		// ascending.
		this.ftSortOrder = ftSortColumnAscending?1:0;
	}
	
	@Override
	protected ViewEntryCollection createCollection(View view) throws NotesException {
        if(StringUtil.isNotEmpty(ftSearch)) {
        	if(StringUtil.isEmpty(ftSortColumn)) {
        		// When no column name is set, the overload taking a numeric sort option is called
        		// with 512. Otherwise the search sorts by the named column.
        		updateCount(view.FTSearchSorted(ftSearch, ftSearchMaxDoxs, 512, isSortColumnAscending(), ftSearchExactMatch, ftSearchVariants, ftSearchFuzzy));
        	} else {
        		updateCount(view.FTSearchSorted(ftSearch, ftSearchMaxDoxs, ftSortColumn, isSortColumnAscending(), ftSearchExactMatch, ftSearchVariants, ftSearchFuzzy));
        	}
        }
        else if(ftSearchList!=null) {
        	// A String query list is searched exactly like ftSearch.
        	if(ftSearchList instanceof String) {
        		if(StringUtil.isEmpty(ftSortColumn)) {
        			updateCount(view.FTSearchSorted((String)ftSearchList, ftSearchMaxDoxs, 512, isSortColumnAscending(), ftSearchExactMatch, ftSearchVariants, ftSearchFuzzy));
            	} else {
            		updateCount(view.FTSearchSorted((String)ftSearchList, ftSearchMaxDoxs, ftSortColumn, isSortColumnAscending(), ftSearchExactMatch, ftSearchVariants, ftSearchFuzzy));
            	}
        	}
        	else if(ftSearchList instanceof List) {
        		if(StringUtil.isEmpty(ftSortColumn)) {
        			// A Vector is passed as is. Any other List is copied into a new Vector,
        			// because this search overload takes a Vector.
        			updateCount(view.FTSearchSorted(ftSearchList instanceof Vector ? (Vector)ftSearchList : new Vector((List<?>)ftSearchList), ftSearchMaxDoxs, 512, isSortColumnAscending(), ftSearchExactMatch, ftSearchVariants, ftSearchFuzzy));
            	} else {
            		updateCount(view.FTSearchSorted(ftSearchList instanceof Vector ? (Vector)ftSearchList : new Vector((List<?>)ftSearchList), ftSearchMaxDoxs, ftSortColumn, isSortColumnAscending(), ftSearchExactMatch, ftSearchVariants, ftSearchFuzzy));
            	}
        	}
        }
		// With neither query present, no count is recorded here, so the count stays as it was.
		return view.getAllEntries();
	}

	@Override
	public String getSortColumn() {
		return ftSortColumn;
	}
	@Override
	public void setSortColumn(String column) {
		this.ftSortColumn = column;
	}
	@Override
	public int getSortOrder() {
		return ftSortOrder;
	}
	@Override
	public void setSortOrder(int order) {
		this.ftSortOrder = order;
	}
	
	/**
	 * Any order other than 1, including values set through setSortOrder, searches descending.
	 */
	private boolean isSortColumnAscending() {
		if(ftSortOrder==1) {
			return true;
		}
		return false;
	}
}
