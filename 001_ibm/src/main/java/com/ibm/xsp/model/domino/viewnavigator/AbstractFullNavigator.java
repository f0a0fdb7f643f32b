/*
 * Tracks which rows of a categorized view are expanded or collapsed against a default expand
 * level. A row whose depth, minus depthOffset, is below expandedLevel counts as expanded unless
 * collapsedPaths lists it; a deeper row counts as collapsed unless expandedPaths lists it. expand
 * and collapse move a path between these two exception sets, matching by note ID when the path
 * yields a nonzero one and by exact string otherwise. setExpandLevel, expandAll and collapseAll
 * clear both sets. An empty set is stored as null, so getters may return null. The class also
 * holds start and end positions and the sort column and order.
 */
package com.ibm.xsp.model.domino.viewnavigator;

import com.ibm.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractFullNavigator extends AbstractNavigator {
	private static final long serialVersionUID = 1L;

	/**
	 * Default depth boundary: relative depths below it are expanded unless listed in
	 * collapsedPaths.
	 */
	private int expandedLevel;
	private Set<String> expandedPaths;
	private Set<String> collapsedPaths;
	
	/**
	 * Subtracted from every path depth before it is compared with expandedLevel.
	 */
	private int depthOffset;
	private PathPosition startPos;
	private PathPosition endPos;
    protected String sortColumn;
    protected int sortOrder;

    public AbstractFullNavigator(boolean unreadMarks) {
		super(unreadMarks);
	}
	@Override
    public void recycle() {}
	
	public int getDepthOffset() {
		return depthOffset;
	}
	public void setDepthOffset(int depthOffset) {
		this.depthOffset = depthOffset;
	}
	
	public PathPosition getStartPos() {
		return startPos;
	}
	public void setStartPos(PathPosition startPos) {
		this.startPos = startPos;
	}
	public PathPosition getEndPos() {
		return endPos;
	}
	public void setEndPos(PathPosition endPos) {
		this.endPos = endPos;
	}
	public void setStartPos(int flatIndex, String viewPosition) {
		this.startPos = new PathPosition(flatIndex, viewPosition);
	}
	public void setEndPos(int flatIndex, String viewPosition) {
		this.endPos = new PathPosition(flatIndex, viewPosition);
	}
	@Override
	public String getSortColumn() {
		return sortColumn;
	}
	@Override
	public void setSortColumn(String column) {
		this.sortColumn = column;
	}
	@Override
	public int getSortOrder() {
		return sortOrder;
	}
	@Override
	public void setSortOrder(int order) {
		this.sortOrder = order;
	}
	
	@Override
	public boolean supportExpandCollapse() {
		return true;
	}
	@Override
	public int getExpandLevel() {
		return expandedLevel;
	}
	@Override
	public void setExpandLevel(int level) {
		// Clamps the level, so 0 or a negative value becomes 1. The exception sets are cleared
		// because they were recorded against the previous level.
		if(level < 1) {
			level = 1;
		}
		this.expandedLevel = level;
		this.expandedPaths = null;
		this.collapsedPaths = null;
	}
	@Override
	public void collapseAll() {
		this.expandedLevel = 1;
		this.expandedPaths = null;
		this.collapsedPaths = null;
	}
	@Override
	public void expandAll() {
		// With the maximum int, every relative depth falls below the level, so every row is
		// expanded unless it is explicitly collapsed.
		this.expandedLevel = Integer.MAX_VALUE;
		this.expandedPaths = null;
		this.collapsedPaths = null;
	}
	@Override
	public void expand(String path) {
		if(StringUtil.isNotEmpty(path)) {
			// Remove any indication that the note is collapsed
			int noteID = PathPosition.getViewPositionNoteId(path);
			if(collapsedPaths!=null) {
				if(noteID!=0) {
					removeNoteID(collapsedPaths,noteID);
				} else {
					collapsedPaths.remove(path);
				}
				if(collapsedPaths.isEmpty()) {
					collapsedPaths = null;
				}
			}
			// A path is recorded only when it is not expanded by default. For example, with level
			// 2 a relative depth of 2 is stored, while depth 1 needs no entry.
			int pathDepth = PathPosition.getDepth(path);
			int realDepth = (pathDepth-getDepthOffset());
			if(realDepth>=expandedLevel) {
				if(expandedPaths==null) {
					expandedPaths = new HashSet<String>(3);	
				}
				expandedPaths.add(path);
			}
		}
	}
	@Override
	public void collapse(String path) {
		if(StringUtil.isNotEmpty(path)) {
			// Remove any indication that the note is expanded
			int noteID = PathPosition.getViewPositionNoteId(path);
			if(expandedPaths!=null) {
				if(noteID!=0) {
					removeNoteID(expandedPaths,noteID);
				} else {
					expandedPaths.remove(path);
				}
				if(expandedPaths.isEmpty()) {
					expandedPaths = null;
				}
			}
			// This mirrors expand: a collapse is stored only where the default would be expanded,
			// so at level 2 depth 1 is stored and depth 2 is not.
			int realDepth = PathPosition.getDepth(path)-getDepthOffset();
			if(realDepth<expandedLevel) {
				if(collapsedPaths==null) {
					this.collapsedPaths = new HashSet<String>(3);	
				}
				collapsedPaths.add(path);
			}
		}
	}
	@Override
	public boolean isCollapsed(String path) {
		return !isExpanded(path);
	}
	@Override
	public boolean isExpanded(String path) {
		// Below the level, the default answer is true and only collapsedPaths can override it; at
		// or beyond the level, the default is false and only expandedPaths can override it.
		int depth = PathPosition.getDepth(path) - depthOffset;
		if(depth<this.expandedLevel) {
			if(collapsedPaths!=null) {
				int noteID = PathPosition.getViewPositionNoteId(path);
				if(noteID!=0) {
					if(containsNoteID(collapsedPaths,noteID)) {
						return false;
					}
				} else {
					if(collapsedPaths.contains(path)) {
						return false;
					}
				}
			}
			return true;
		}
		if(expandedPaths!=null) {
			int noteID = PathPosition.getViewPositionNoteId(path);
			if(noteID!=0) {
				if(containsNoteID(expandedPaths,noteID)) {
					return true;
				}
			} else {
				if(expandedPaths.contains(path)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean hasCollapsedPaths() {
		if(collapsedPaths!=null && !collapsedPaths.isEmpty()) {
			return true;
		}
		return false;
	}
	@Override
	public boolean hasExpandedPaths() {
		if(expandedPaths!=null && !expandedPaths.isEmpty()) {
			return true;
		}
		return false;
	}
	@Override
	public Set<String> getCollapsedPaths() {
		return collapsedPaths;
	}
	/**
	 * Returns one ID per stored collapsed path, or null when there are none.
	 */
	public int[] getCollapsedNoteIDs() {
		if(hasCollapsedPaths()) {
			Set<String> set = collapsedPaths;
			int[] ids = new int[set.size()];
			int i=0;
			for(String u:set) {
				ids[i++] = PathPosition.getViewPositionNoteId(u);
			}
			return ids;
		}
		return null;
	}
	@Override
	public Set<String> getExpandedPaths() {
		return expandedPaths;
	}
	public int[] getExpandedNoteIDs() {
		if(hasExpandedPaths()) {
			Set<String> set = expandedPaths;
			int[] ids = new int[set.size()];
			int i=0;
			for(String u:set) {
				ids[i++] = PathPosition.getViewPositionNoteId(u);
			}
			return ids;
		}
		return null;
	}
	@Override
	public void setCollapsedPaths(Set<String> paths) {
		// The caller's set is kept by reference, so later expand and collapse calls modify it. An
		// empty set is normalized to null.
		this.collapsedPaths = paths;
		if(collapsedPaths!=null && collapsedPaths.isEmpty()) {
			collapsedPaths=null;
		}
	}
	@Override
	public void setExpandedPaths(Set<String> paths) {
		this.expandedPaths = paths;
		if(expandedPaths!=null && expandedPaths.isEmpty()) {
			expandedPaths=null;
		}
	}
	
	/**
	 * Uses the iterator to remove entries while scanning, and drops every path that maps to the
	 * given note.
	 */
	protected void removeNoteID(Set<String> set, int noteID) {
		for(Iterator<String> it=set.iterator(); it.hasNext(); ) {
			String u = it.next();
			int id = PathPosition.getViewPositionNoteId(u);
			if(id==noteID) {
				it.remove();
			}
		}
	}
	protected boolean containsNoteID(Set<String> set, int noteID) {
		for(Iterator<String> it=set.iterator(); it.hasNext(); ) {
			String u = it.next();
			int id = PathPosition.getViewPositionNoteId(u);
			if(id==noteID) {
				return true;
			}
		}
		return false;
	}

	protected boolean hasCollapsedExpandedPaths() {
		return hasExpandedPaths() || hasCollapsedPaths();
	}
	

	/**
	 * Strips the last dot segment, so "1.2.3" gives "1.2". A path without a dot gives "".
	 */
	protected static String getParentOf(String child) {
		int pos = child.lastIndexOf('.');
		if(pos>=0) {
			return child.substring(0,pos);
		}
		return "";
	}
	/**
	 * Inserts into a list kept sorted by String.compareTo and skips duplicates. For example,
	 * adding "1.2" to ["1","1.3"] lands at index 1. Setting size to -1 marks that the insert
	 * already happened, so the append below is skipped.
	 */
	protected static void addPath(ArrayList<String> paths, boolean expand, String path) {
		int size = paths.size();
		for(int i=0; i<size; i++) {
			int c = path.compareTo(paths.get(i));
			if(c==0) {
				return;
			}
			if(c<0) {
				paths.add(i,path);
				size=-1;
				break;
			}
		}
		if(size>=0) {
			paths.add(path);
		}
	}
}
