package com.ibm.xsp.model.domino.viewnavigator;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.domino.DominoUtils;
import com.ibm.xsp.model.domino.ViewNavigatorFactory;
import com.ibm.xsp.model.domino.wrapped.DominoViewEntry;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

public class NOIViewNavigatorEx9 extends AbstractFullNavigator {
	
	// Switch activation of the trace
	public static boolean TRACE_ENTRIES = false;

	private static final long serialVersionUID = 1L;
	
	// This optimization uses the current position when navigation relatively
	private static final boolean OPTIMIZATION_RELATIVEPOS = true;
	
	// The max buffer size for the expanding operations.
	// Setting a too high value can have a big impact on the CPU and memory consumption
	private static final int OPTIMIZATION_MAXBUFFERSIZE = 400;

	private static final boolean BUG_EMPTY_CATEGORY = false;
	
	// Control the optional optimizations using the count by folder
	private static final boolean OPTIMIZATION_NOROWCOUNT = false;
	private static final boolean OPTIMIZATION_NOCHILDRENCOUNT = false;
	
	protected String parentId;
	protected String category;
	protected int rowCount;
	protected Object startKeys;
	protected boolean endReached;
	
	// This is an internal value the caches the first column indentation in descendant mode.
	protected int offsetColumnIndent;

	private transient ViewNavigator nav;
	private transient boolean navigateSiblings;
	private transient PathPosition navigatorPosition;

	public NOIViewNavigatorEx9(ViewNavigatorFactory factory) {
		super(factory.isUnreadMarks());
		parentId = factory.getParentId();
		category = factory.getCategoryFilter();
		sortColumn = factory.getSortColumn();
		sortOrder = factory.getSortOrder();
		startKeys = factory.getStartKeys();
		rowCount = -1;
	}

	@Override
	public void reset() {
		navigatorPosition = null;
		endReached = false;
		rowCount = -1;
	}

	@Override
    public int getCount() {
		return rowCount;
    }
	private void updateRowCount() {
		if(navigatorPosition!=null) {
			int lastIndex = navigatorPosition.getFlatIndex();
			rowCount = lastIndex+1;
		} else {
			rowCount = -1;
		}
	}

	@Override
    public void recycle() {
		if(nav!=null) {
			try {
	            nav.recycle();
            } catch (NotesException e) {
	           // Swallow
            }
	        nav = null;
        }
    }

	@Override
    public List<ViewEntry> readEntries(View view, int index, int count) {
		try {
			// Get the max depth from the expand level and the partial tree
			initNavigator(view);
			
			// Prepare the result list
			ArrayList<ViewEntry> entries = new ArrayList<ViewEntry>(Math.min(count, 1024));

			// Initialize the navigator
			nav = createNavigator(view, count);
			// A null navigator means the view is null and no navigator existed yet; it counts as
			// an empty result, not as an error.
			if(nav==null) {
				// This means that the navigator is empty
				endReached = true;
				rowCount = 0;
				return entries;
			}
			endReached = false;
			
			// Initialize the start position
			// If we have a previous position, we use it
			navigatorPosition = null;
			if(index!=0) {
				// We use the end position as it's sometimes better, because of the category expansion strategy
				PathPosition endPos = getEndPos();
				// The end position is tried first because the index is often at or past the last
				// row read, which avoids skipping from the start.
				if(navigatorPosition==null && endPos!=null && index>=endPos.getFlatIndex()) {
					if(nav.gotoPos(endPos.getViewPositionPath(),'.')) {
						navigatorPosition = new PathPositionID(endPos);
					}
				}
				
				// Otherwise, we try the start position
				PathPosition startPos = getStartPos();
				if(navigatorPosition==null && startPos!=null) {
					if(index>=startPos.getFlatIndex()) {
						if(nav.gotoPos(startPos.getViewPositionPath(),'.')) {
							navigatorPosition = new PathPositionID(startPos);
						}
					} else if(index>=startPos.getFlatIndex()/2) {
						if(nav.gotoPos(startPos.getViewPositionPath(),'.')) {
							navigatorPosition = new PathPositionID(startPos);
							rewind( navigatorPosition, startPos.getFlatIndex()-index );
						}
					}
				}
			}
			
			// If we have no position, we use the first entry
			if(navigatorPosition==null) {
				// A flat index of -1 means no row is current yet; initFirst moves it onto the
				// first entry.
				navigatorPosition = new PathPositionID(-1,"0","0");
				ViewEntry first = nav.getFirst();
				if(first != null) {
					navigatorPosition.initFirst(first);
				} else {
					// No such column. Are we in a second call because the view has been reset?
					// TODO we need to handle this
					setStartPos(null);
					setEndPos(null);
				}
			}
			
			// Compute the destination offset
			if(navigatorPosition!=null) {
				// When the index lies beyond the last row, positionTo marks the end and nothing is
				// read, so the list stays empty.
				if(positionTo( navigatorPosition, index )) {
					readForward( navigatorPosition, index, count, entries );
				}
			} else {
				// We're at the end, folks !
				endReached = true;
			}
			// Update the row count for consistency  reasons (see AbstractFullNavigator.getCount)
			updateRowCount();
			
			// Note that we don't recycle() the navigator here as it has a high
			// probability of being used to count the children later.
	        return entries;
        } catch (NotesException ex) {
        	// TODO find a good message
        	throw new FacesExceptionEx(ResourceHandler.getString("NOIViewNavigatorEx.ErrorwhilebrowsingNotesview.1"), ex);
        }
    }

	@Override
    public boolean canHaveMoreRows() {
		// We can open new documents, ergo know new rows
	    return true;
    }

	@Override
    public int hasMoreRows(View view, int maxCount) {
		try {
			// Once the end has been seen, the count is exact and no more browsing is needed.
			if(endReached) {
				return Math.min(maxCount,getCount());
			}
			// The rows already counted cover the request, so the navigator is not moved.
			if(maxCount<=getCount()) {
				return Math.min(maxCount, getCount());
			}
			if(nav==null || navigatorPosition==null) {
				if(view==null) {
					endReached = true;
					return getCount();
				}
				// We'll probably use these entries
				nav = createNavigator(view, 0);
				if(nav==null) {
					endReached = true;
					return getCount();
				}

				// We init from the last position, otherwise we'll have to read
				// from the very top
				if(getEndPos()!=null) {
					PathPosition endPos = getEndPos();
					if(nav.gotoPos(endPos.getViewPositionPath(),'.')) {
						navigatorPosition = new PathPositionID(endPos);
					} else {
						// The saved end position is not reachable anymore, so start from top
						navigatorPosition = new PathPositionID(-1,"0","0");
					}
				} else {
					// If there was no end position, it can be assumed that we are starting from top
					navigatorPosition = new PathPositionID(-1,"0","0");
	            }
			}
			// Skip up to our max rows. This will maintain the end pos up to date
			skipMaxCount( navigatorPosition, maxCount );
			
			updateRowCount();
			return rowCount;
		} catch (NotesException ex) {
        	// TODO find a better message
        	throw new FacesExceptionEx(ResourceHandler.getString("NOIViewNavigatorEx.ErrorwhilebrowsingNotesview"), ex);
        }
    }
	
	/**
	 * Calculating this value requires to browse all the entries
	 */
	public int calculateExactCount(View view) throws NotesException {
		// Integer.MAX_VALUE makes the skip walk to the end, so the cost grows with the size of the
		// view.
		return hasMoreRows( view, Integer.MAX_VALUE );
	}

	private boolean positionTo(PathPosition p, int index) throws NotesException {
		// Move forward to the requested index
		int skip = index-p.getFlatIndex();
		if(skip>0) {
			int skipped = skip(skip);
			if(skipped>=0) {
				ViewEntry ve = nav.getCurrent();
				if(ve!=null) {
					// Start pos update needed when skipping
					navigatorPosition.setViewPosition(ve);
				}
				navigatorPosition.setFlatIndex(p.getFlatIndex()+skipped);
			}
			// A short skip means the view ended before the index, so the caller must not read any
			// rows.
			if(skipped<skip) {
				endReached = true;
				return false;
			}
		}
		return true;
    }
	
	private void readForward(PathPosition p, int index, int count, List<ViewEntry> entries) throws NotesException {
		if(count>0) {
			// The start and end positions are only saved when at least one entry was read;
			// otherwise both are cleared so no later call resumes from a stale place.
			PathPosition startPosition = null;
			if(count>0) {
				// Initialize the current entry
				ViewEntry ve = nav.getCurrent(); // TODO optim : change the API to pass the starting entry
				if(ve!=null) {
					startPosition = new PathPositionID(p);
					entries.add( wrapViewEntry( ve, getDatabaseName(), startPosition) );
					if(TRACE_ENTRIES) {
						displayCurrentEntry(p,"read");
					}
				}
			}
			for(int i=1; i<count; i++) {
				// navigate until not null
				if(!next(p,entries)) {
					break;
				}
				if(TRACE_ENTRIES) {
					displayCurrentEntry(p,"read");
				}
			}
			
			// Record the last entry as well
			// - this is needed for overlap
			PathPosition endPosition = null;
			ViewEntry ve = nav.getCurrent();
			if(ve!=null) {
				endPosition = new PathPositionID(p);
				navigatorPosition.setViewPosition(p);
			}
			
			int size = entries.size();
			if(size>0) {
				setStartPos(startPosition);
				setEndPos(endPosition);
			} else {
				setStartPos(null);
				setEndPos(null);
			}
		}
	}

	private boolean next(PathPosition p, List<ViewEntry> entries) throws NotesException {
		// We pass null if we don't collect the entries
		if(entries ==null) {
			boolean hasEntry = (navigateSiblings) ? nav.gotoNextSibling(): nav.gotoNext();
			if(hasEntry) {
				p.incFlatIndex();
				p.setViewPosition( nav.getCurrent() );
				return true;
			}
		} else {
			ViewEntry ve = (navigateSiblings) ? nav.getNextSibling(): nav.getNext();
			if(ve!=null) {
				p.incFlatIndex();
				p.setViewPosition( ve );
				entries.add( wrapViewEntry( ve, getDatabaseName(), p ) );
				return true;
			}
		}
		// Any failed move marks the end, so callers can return the count without browsing again.
		endReached = true;
		return false;
	}

	private void rewind(PathPosition p, int count) throws NotesException {
		// When the start of the view is reached, the rewind stops early and the view position is
		// not refreshed.
		while(count>0) {
			if(!prev(p)) {
				return;
			}
			count--;
		}
		ViewEntry ve = nav.getCurrent();
		if(ve!=null) {
			// View position update needed for rewind
			p.setViewPosition(ve);
		}
	}
	
	private boolean prev(PathPosition p) throws NotesException {
		boolean hasEntry = (navigateSiblings) ? nav.gotoPrevSibling(): nav.gotoPrev();
		if(hasEntry) {
			p.decFlatIndex();
			return true;
		}
		return false;
	}
	
	private void skipMaxCount(PathPosition p, int maxCount) throws NotesException {
		// Move forward up to the max count
		int skip = (int)Math.min(Integer.MAX_VALUE, (long)maxCount-p.getFlatIndex());
		if(skip>0) {
			int skipped = skip(skip);
			if(skipped>=0) {
				ViewEntry ve = nav.getCurrent();
				if(ve!=null) {
					// Start pos update needed when skipping
					navigatorPosition.setViewPosition(ve);
				}
				navigatorPosition.setFlatIndex(p.getFlatIndex()+skipped);
			}
			if(skipped<skip) {
				endReached = true;
			}
		}
	}
	
	private int skip(int skip) throws NotesException {
		return nav.skip(skip);
	}

	private ViewNavigator createNavigator( View view, int cacheSize ) throws NotesException {
		if(view==null) {
			// A null view returns the current navigator unchanged, which may itself be null.
			return nav;
		}
		int partialOffset = 0;
		
		// Release the navigator of an earlier read
		recycle();
		
		// Make sure we track column names
		view.setEnableNoteIDsForCategories(true);
		
		// Update the column sorting
		if(StringUtil.isNotEmpty(getSortColumn())) {
			boolean ascending = false;
			if(getSortOrder() == 0 || getSortOrder() == 1) {
				ascending = true;
			}
			try {
				view.resortView(getSortColumn(), ascending);
			} catch(NotesException e) {
				// Only error 4766 is logged and ignored; any other resort failure stops navigator
				// creation.
				if(e.id!=4766) {
					throw e;
				}
				// The resort view will fail in some cases
				// - the view is empty
				// - the column name is different in the navigator (because of a formula)
				if(DominoLogger.VIEW.isWarnEnabled()) {
					DominoLogger.VIEW.warnp(this, "createNavigator", e.text);
                }
			}
		}
		
		// If he have a parent id, pre-initialize a descendant view
		// Otherwise, we try with the category filter
		// At last, we use the startKeys
		if(StringUtil.isNotEmpty(parentId)) {
			try {
				Document doc = DominoUtils.getDocumentById(view.getParent(), parentId);
				if (doc!=null) {
					nav = view.createViewNavFromDescendants(doc);
					// Get the columnIndentLevel for the first item
					ViewEntry ve = nav.getCurrent();
					if(ve!=null) {
						// ColIndentLevel is 0-based
						offsetColumnIndent = ve.getColumnIndentLevel();
						
						// Compute the 1-based partial depth
						// If we have a partial path with more than one note, then we consider that we already have a parent
						// and we'll expand the children
						partialOffset = PathPosition.getDepth(ve.getPosition('.'))-1;
					}
				}
			} catch (NotesException ex) {
				if(DominoLogger.DOCUMENT.isWarnEnabled()) {
					// Let's try to get the current URL
					String url = null;
					FacesContext ctx = FacesContext.getCurrentInstance();
					if(ctx!=null) {
						UIViewRoot root = ctx.getViewRoot();
						if(root!=null) {
							url = ((UIViewRootEx)root).getRequestUrl();
						}
					}
					String warnMsg = ResourceHandler.getLoggingString("warn.NOIViewNavigatorEx.BadParentID");
					DominoLogger.DOCUMENT.warnp(this, "createNavigator", ex, warnMsg, parentId, url);
				}
			}
		}
		// Only a categorized view gets a category navigator; on a flat view the filter is ignored
		// and the start keys or the full view are used instead.
		if(nav==null && StringUtil.isNotEmpty(category) && view.isCategorized()) {
			
			nav = view.createViewNavFromCategory(category);
			// The depth is one more than the number of backslashes, so "A\B\C" gives level 3.
			partialOffset = catLevel(category);
		}
		if(nav==null && !DominoUtils.isKeysEmpty(startKeys)) {
			// We have no descendants and no category
			// We are looking for a key position, so we look for the entry and create a navigator with it.
			// Use the lowest flag available, otherwise we'll mask the documents of the parent responses
			int options = 2243;
			ViewEntry ve = DominoUtils.getViewEntryByKeyWithOptions(view, startKeys, options);
			if(ve!=null) {
				// The navigator starts from the top level entry that contains the key entry
				nav = view.createViewNavFrom(ve);
				
				String pos = ve.getPosition('.');
				// When the key entry is nested, the navigator is rebuilt from the top-level entry
				// of that path so the rows it shares with its parent stay reachable.
				int firstDot = pos.indexOf('.');
				if(firstDot>=0) {
					String firstPos = pos.substring(0,firstDot);
					// Create first an entry navigator to find the top level entry
					ViewNavigator vn = view.createViewNav();
					try {
						ViewEntry ve2 = vn.getPos(firstPos, '.');
						// Then create the doc navigator
						nav = view.createViewNavFrom(ve2);
					} finally {
						vn.recycle();
					}
				} else {
					nav = view.createViewNavFrom(ve);
				}
					
				ve.recycle();
			}
		}
		
		if(nav==null) {
			nav = view.createViewNav();
		}

		// Update the number of levels
		// We need to add the number of categories from the offset
		int expLevel = Math.min(30, getExpandLevel()-1);
		// The category levels above the navigator root are added to the expand depth so the
		// requested depth counts from the filtered root. Example: expand level 3 with category
		// "A\B" gives min(30, 2+2) = 4.
		int max = Math.min(30, expLevel+partialOffset);
		nav.setMaxLevel(max);
		
		// Get the initial expanded categories
		int[] expandedIds = getExpandedNoteIDs();
		int[] collapsedIds = getCollapsedNoteIDs();
		// Guidance is only set when at least one id list exists; a null list is passed as it is.
		if(expandedIds!=null || collapsedIds!=null) {
			nav.setAutoExpandGuidance(0, collapsedIds, expandedIds);
			if(TRACE_ENTRIES) {
				System.out.println("MaxLevel="+nav.getMaxLevel());
				System.out.println("expandedIds="+idListToString(expandedIds));
				System.out.println("collapsedIds="+idListToString(collapsedIds));
			}
		}
		
		// Check if we need to switch the caching mode,
		if( OPTIMIZATION_MAXBUFFERSIZE>0 && cacheSize>0) {
			if(navigateSiblings) {
				nav.setCacheGuidance(Math.min(cacheSize,OPTIMIZATION_MAXBUFFERSIZE), 1 );
			} else {
				nav.setBufferMaxEntries(Math.min(cacheSize,OPTIMIZATION_MAXBUFFERSIZE));
			}
		}
		
		setDepthOffset(partialOffset);
		return nav;
	}
	
	private String idListToString(int[] ids) {
		if(ids!=null) {
			StringBuilder b = new StringBuilder();
			for(int i=0; i<ids.length; i++) {
				if(i>0) {
					b.append(',');
				}
				b.append(PathPosition.toStringNoteID(ids[i]));
			}
			return b.toString();
		} else {
			return "<null>";
        }
	}
	
	private static int catLevel(String category){
		// 1-based level extracted from the category (i.e. number of \ plus one)
		int level = 1;
		int count = category.length();
		for(int i=0; i<count; i++){
			if(category.charAt(i)=='\\'){
				level++;
			}
		}
		return level;
	}
	
	public ViewEntry wrapViewEntry(ViewEntry wrappedObject, String databaseName, PathPosition pos) throws NotesException {
		return new Entry( wrappedObject, databaseName, pos, offsetColumnIndent );
	}
    
  	public static class Entry extends DominoViewEntry {
  		private static final long serialVersionUID = 1L;

  		public Entry() {
  		}
  		
  		public Entry(ViewEntry wrappedObject, String databaseName, PathPosition pos, int offsetColumnIndent) throws NotesException {
  			super(wrappedObject, databaseName, pos.getViewFullPosition());
			// The indent is shifted by the first descendant's level, so the top descendant row is
			// shown at level 0.
			this.columnIndentLevel -= offsetColumnIndent;
  		}
  	}
  	
  	public static class PathPositionID extends PathPosition {
  		private static final long serialVersionUID = 1L;

  		public PathPositionID() {
		}

		public PathPositionID(PathPosition from) {
			super(from);
		}
		
		public PathPositionID(int pathIndex, String viewPosition, String noteID) {
			super(pathIndex,viewPosition,noteID);
		}

		@Override
		protected boolean managesNoteID() {
			return true;
		}
  	}
  	
  	private void displayCurrentEntry(PathPosition p, String msg) {
  		try {
				ViewEntry ve = (nav!=null) ? nav.getCurrent():null;
				if(ve!=null) {
					StringBuilder s = new StringBuilder();
					s.append("[");
					s.append(p.getFlatIndex());
					s.append("]");
					if(msg != null) {
						s.append(msg);
						s.append(", ");
					}
					s.append(ve.getPosition(':'));
					s.append(", id=");
					s.append(ve.getNoteID());
					System.out.println(s.toString());
				} else {
					System.out.println("<null>");
				}
			} catch (NotesException e) {
				e.printStackTrace();
			}
  	}
}
