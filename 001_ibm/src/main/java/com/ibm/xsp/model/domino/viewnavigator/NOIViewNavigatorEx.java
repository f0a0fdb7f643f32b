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
import java.util.Vector;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

/**
 * View navigator built on top of a Notes ViewNavigator.
 */
public class NOIViewNavigatorEx extends AbstractFullNavigator {

    /**
     * Kept at 1 so instances serialized under this class definition stay readable.
     */
    private static final long serialVersionUID = 1L;
    
    // These options control how the view navigation is processed.
    private static final boolean OPTIMIZATION_RELATIVEPOS = true;
    
    // When using navNext,  we can try to optimize the navigation by caching more entries
    private static final boolean OPTIMIZATION_NAVNEXT = true;
    // Set the buffer size of the navigator, up to a maximum
    private static final boolean OPTIMIZATION_SETBUFFERMAX = true;
    /**
     * Upper bound on the navigator buffer and cache size; every request is clamped with Math.min
     * against it.
     */
    private static final int OPTIMIZATION_MAXBUFFERSIZE = 400;
    
    // Select a light entry in order to increase the view performances.
    private static final boolean OPTIMIZATION_LIGHTENTRY = true;
    
    // Use the skip method on the navigator object
    private static final boolean OPTIMIZATION_USESKIP = true;
    
    /**
     * Not referenced anywhere in this class.
     */
    private static final boolean OPTIMIZATION_READSELECTIVE = true;
    private static final int OPTIMIZATION_MAXSELECTIVESIZE = 10;
    
    private static final boolean BUG_EMPTY_CATEGORY = true;
    
    // Disable the row count calculation
    private static final boolean OPTIMIZATION_NOROWCOUNT = false;
    private static final boolean OPTIMIZATION_NOCHILDRENCOUNT = false;

    // Builder properties
    protected String parentId;
    protected String category;
    
    // Local cache
    protected int rowCount;
    protected Object startKeys;
    protected boolean endReached;
    protected int offsetColumnIndent; // map flat level => path level if parentId is set
    
    // Navigator     
    private transient ViewNavigator nav;
    private transient boolean useNavNext;
    private transient boolean navigateSiblings;
    private transient PathPosition navigatorPosition;
    
    public NOIViewNavigatorEx(ViewNavigatorFactory builder) {
        super(builder.isUnreadMarks());
        this.parentId = builder.getParentId();
        this.category = builder.getCategoryFilter();
        this.sortColumn = builder.getSortColumn();
        this.sortOrder = builder.getSortOrder();
        this.startKeys = builder.getStartKeys();
        // -1 means the count is unknown. Both no-count flags are false, so a new navigator always
        // starts at -1.
        this.rowCount = (!OPTIMIZATION_NOROWCOUNT && !OPTIMIZATION_NOCHILDRENCOUNT) ? -1 : 0;
    }
    
    @Override
    public void reset() {
        // Clearing the position forces the next read to recompute where the navigator stands. It
        // starts again from the saved start or end positions, or from the first row.
        this.navigatorPosition = null;
        this.endReached = false;
        this.rowCount = (!OPTIMIZATION_NOROWCOUNT && !OPTIMIZATION_NOCHILDRENCOUNT) ? -1 : 0;
    }

    /**
     * Return the count of view entries known so far, or -1 if it is unknown.
     * <p>
     * This method doesn't make any database read.
     */
    @Override
    public int getCount() {
        return this.rowCount;
    }

    /**
     * Update the rowCount
     */
    private void updateRowCount() {
        // This is a lower bound only: the rows seen up to the cursor. A cursor at flat index 49
        // gives 50.
        if( navigatorPosition!=null ) {
            // We don't know if the navigator is at the end of the rows or not...
            // Continue to hope more rows
            this.rowCount = navigatorPosition.getFlatIndex()+1;
        } else {
            this.rowCount = -1;
        }
    }

    /**
     * Call this method to recycle the Navigator object (call its recycle method).
     * ATTENTION: this method must be called within a synchronized section.
     */
    @Override
    public void recycle() {
        // Recycle failures are swallowed. The reference is always cleared, so the next read builds
        // a fresh navigator.
        if(nav!=null){
            try{ nav.recycle(); }catch(NotesException ex){}
            this.nav = null;
        }
    }
    
    /**
     * Read all the entries with a single get row
     */
    @Override
    public List<ViewEntry> readEntries( View view, int index, int count ) {
        try {
            initNavigator( view );
            // The initial capacity is capped at 1024, so a huge count does not preallocate a huge
            // list.
            List<ViewEntry> entries = new ArrayList<ViewEntry>(Math.min(count,1024));

            // Build the navigator
            recycle();
            this.nav = createNavigator( view );
            // createNavigator returns null only when the view is null. The result is then an empty
            // list and the count becomes 0.
            if( this.nav==null ) {
                // If no nav object is available, then force the end of the rows and notify the update count
                this.endReached = true;
                this.rowCount = 0;
                return entries;
            }
            
            this.endReached = false;
            this.navigatorPosition = null;
                
            // Try to reach the index using the end or the start position
            if( index!=0 ) {
                // Try first with the end position, hopefully it's a relative end position (ie 0 is the first row of the page)
                PathPosition endPos = getEndPos();
                // The saved end position is used only when the requested index is at or after it.
                // gotoPos failing, for example because the view changed, just falls through to the
                // next strategy.
                if( this.navigatorPosition==null && endPos!=null && index>=endPos.getFlatIndex() ) {
                    // The requested page is after the current last row, try to jump to the end
                    if( this.nav.gotoPos(endPos.getViewPosition(),'.') ) {
                        this.navigatorPosition = new PathPosition(endPos.getFlatIndex(),endPos.getViewPosition());
                    }
                }
                // Try with the start position
                PathPosition startPos = getStartPos();
                if( this.navigatorPosition==null && startPos!=null ) {
                    // Jumping to the start position only works forward, because positionTo never
                    // moves backward.
                    if( index>=startPos.getFlatIndex() ) {
                        // The requested page is after the current start row, try to jump to it
                        if( this.nav.gotoPos(startPos.getViewPosition(),'.') ) {
                            this.navigatorPosition = new PathPosition(startPos.getFlatIndex(),startPos.getViewPosition());
                        }                            
                    } else if( index>=(startPos.getFlatIndex()/2) ) {
                        // otherwise rewind from the start position
                        if( this.nav.gotoPos(startPos.getViewPosition(),'.') ) {
                            this.navigatorPosition = new PathPosition(startPos.getFlatIndex(),startPos.getViewPosition());
                            // Rewinding is used only when the index lies in the upper half before
                            // the start row. With start 100 and index 60, this steps back 40 rows.
                            // With index 40 (below 50), reading from the first row is cheaper.
                            rewind(this.navigatorPosition, startPos.getFlatIndex()-index);
                        }                        
                    }
                }
            }
            
            // Else read from the first position
            if( this.navigatorPosition==null ) {
                // Flat index -1 with view position "0" stands for a cursor placed before the first
                // row. It keeps the same diff arithmetic as a real position.
                this.navigatorPosition = new PathPosition( -1, "0" );
                ViewEntry entry = nav.getFirst();
                if( entry != null ) {
                    // The first entry is flat index 0 at view position "1". Its real position then
                    // replaces the "1".
                    this.navigatorPosition.initFirst();
                    this.navigatorPosition.setViewPosition(entry.getPosition('.'));
                } else {
                    // An empty view forgets any saved page bounds.
                    setStartPos( null );
                    setEndPos( null );
                }
            }
            
            // Read from the navigator position
            if( this.navigatorPosition!=null ) {
                // readForward runs only when the requested index was reached. An index past the
                // last row yields an empty list, and endReached is set.
                if( positionTo( this.navigatorPosition, index ) ) {
                    readForward( this.navigatorPosition, index, count, entries );
                }
            } else {
                this.endReached = true;
            }
            
            // Update the start,end pos
            updateRowCount();
            return entries;
            
        } catch( NotesException  ex ) {
            // NotesException is rethrown unchecked, so callers of readEntries see
            // FacesExceptionEx.
            throw new FacesExceptionEx( ResourceHandler.getString("NOIViewNavigatorEx.ErrorwhilebrowsingNotesview.1"), ex);
        }
    }




    // ==================================================================================
    // Standard and optimized implementation of he hasMoreRows methods
    // ==================================================================================

    @Override
    public boolean canHaveMoreRows() {
        // Force the row count calculation as it is already optimized in hasMoreRows
        return true;
    }

    /**
     * Returns the number of rows up to index, capped at what the view holds. Once the end is
     * known, no database access happens.
     */
    @Override
    public int hasMoreRows( View view, int index ) {
        try {
            // Check if we already know if the end of the view has been reached.
            if (this.endReached || index<=this.getCount()) {
                // The known count already covers index, or the end was reached, so the cached
                // value is enough. For example, count 50 with index 20 returns 20.
                return Math.min(index, this.getCount());
            }

            // Else build upon the existing navigator to return the max count
            if (this.nav==null || this.navigatorPosition==null) {
                // With no view, the count known so far is treated as final.
                if (view == null) {
                    this.endReached = true;
                    return this.getCount();
                }
                
                // Rebuild a navigator
                recycle();
                this.nav = createNavigator( view );
                if( this.nav==null ) {
                    // If no nav object is available, then force the end of the rows and return the count
                    this.endReached = true;
                    return this.getCount();
                }

                // Jump to the end position in order to speedup the count
                if (getEndPos() != null) {
                    PathPosition endPos = getEndPos();
                    // If gotoPos fails, navigatorPosition keeps its old value, or starts before the
                    // first row when it has none. skipMaxCount then measures from there.
                    if( this.nav.gotoPos(endPos.getViewPosition(), '.') ){
                        // It is a relative position, the flat index of the end position is the same
                        this.navigatorPosition = new PathPosition(endPos.getFlatIndex(),endPos.getViewPosition());
                    } else if( this.navigatorPosition==null ) {
                        this.navigatorPosition = new PathPosition( -1, "0" );
                    }
                } else {
                    // Simulate a cursor before the current row in order to make the same positionning loop
                    this.navigatorPosition = new PathPosition( -1, "0" );
                }
            }
            
            // Skip by the requested count
            skipMaxCount( this.navigatorPosition, index);

            // Update the row count
            updateRowCount();
            return this.rowCount;
        } catch (NotesException ex) {
            throw new FacesExceptionEx(ResourceHandler.getString("NOIViewNavigatorEx.ErrorwhilebrowsingNotesview"), ex);
        }
    }
    
    public int calculateExactCount( View view ) throws NotesException {
        // Skipping towards Integer.MAX_VALUE walks to the real end, so rowCount becomes the exact
        // total.
        return hasMoreRows( view, Integer.MAX_VALUE ); 
    }
    

    // ==================================================================================
    // Utility methods
    // ==================================================================================

    /*
     * Compute the position
     */    
    private boolean positionTo( PathPosition position, int index ) throws NotesException {
        // Only forward moves are handled. A zero or negative diff leaves the navigator where it is
        // and returns true.
        int diff = index-position.getFlatIndex();
        if( diff>0 ) {
            if( diff==1 ) {
                // Just call next in order to handle the optimized navigation
                if( !next( position, null ) ) {
                    return false;
                }
            } else {
                if( OPTIMIZATION_NAVNEXT && useNavNext ) {
                    // skip returns how many rows it actually moved. Fewer than diff means the view
                    // ended first.
                    int ndiff = skip( diff );
                    if( ndiff>=0 ) {
                        // The skip method doesn't update the position
                        ViewEntry entry = nav.getCurrent();
                        if( entry!=null ) {
                            navigatorPosition.setViewPosition( entry.getPosition('.') );
                        }
                        // This is navigatorPosition, which readEntries passes in as position, so
                        // both names refer to the same object here.
                        navigatorPosition.setFlatIndex( position.getFlatIndex()+ndiff );
                    }
                    if( ndiff<diff ) {
                        this.endReached = true;
                        return false;
                    }
                    return true; // The skip method handled the flat position
                } else {
                    // Improve performances by asking for lighter entries
                    int flags = nav.getEntryOptions();
                    if( OPTIMIZATION_LIGHTENTRY ) {
                        // Entry options are reduced for the walk and restored in the finally
                        // block, so the entries read afterwards come back with the caller's
                        // original options.
                        nav.setEntryOptions( 3 );
                    }
                    try {                    
                        if( OPTIMIZATION_NAVNEXT && useNavNext ) {
                            if( OPTIMIZATION_SETBUFFERMAX ) {
                                // Try to optimize the count and the skip navigation
                                if( navigateSiblings ) {
                                    // In sibling mode the cache guidance follows siblings.
                                    // Otherwise a plain entry buffer is sized to the jump, at most
                                    // 400 rows.
                                    nav.setCacheGuidance( Math.min(diff,OPTIMIZATION_MAXBUFFERSIZE), 1 );
                                } else {
                                    nav.setBufferMaxEntries( Math.min(diff,OPTIMIZATION_MAXBUFFERSIZE) );
                                }
                            }
                        }
                        for( int pos=0; pos<diff; pos++ ) {
                            if( !next( position, null ) ) {
                                return false;
                            }
                        }
                    } finally {
                        // Reset to the default settings
                        nav.setEntryOptions( flags );
                    }
                }
            }
        }
        return true;    
    }
    
    /*
     * Read forward entries
     */    
    private void readForward(PathPosition position, int index, int count, List<ViewEntry> entries) throws NotesException {
        // Precondition: the navigator already stands on the entry at index. That entry becomes the
        // first element of the result.
        if( count>0 ) {
            // Try to optimize the navigation
            if( OPTIMIZATION_NAVNEXT && useNavNext ) {
                if( OPTIMIZATION_SETBUFFERMAX ) {
                    // Try to optimize the count and the skip navigation
                    if( navigateSiblings ) {
                        nav.setCacheGuidance( Math.min(count,OPTIMIZATION_MAXBUFFERSIZE), 1 );
                    } else {
                        nav.setBufferMaxEntries( Math.min(count,OPTIMIZATION_MAXBUFFERSIZE) );
                    }
                }
            }
            
            // Remember the start position
            int newStartPos = position.getFlatIndex();
            // Stays null if the navigator has no current entry. The start flat index is still
            // saved.
            String newStartViewPos = null;
            
            // Add the current entry
            if( count>0 ) {                    
                ViewEntry entry = nav.getCurrent();
                if( entry!=null ) {
                    newStartViewPos = position.getViewPosition();
                    entries.add( wrapViewEntry(entry,getDatabaseName(), newStartViewPos) );
                }
            }
            
            // Add the rest of the entries
            for( int i=1; i<count; i++ ) {
                // The loop runs count-1 times because the current entry was already added. It
                // stops early at the end of the view.
                if( !next( position, entries ) ) {
                    break;
                }
            }
            int newEndPos = position.getFlatIndex();
            String newEndViewPos = null;
            
            // Set the current navigator position
            ViewEntry entry = nav.getCurrent();
            if( entry!=null ) {
                newEndViewPos = position.getViewPosition();
                navigatorPosition.setViewPosition( position.getViewPosition() );
            }
            // The saved bounds let the next page jump directly to this page's end instead of
            // walking from the top.
            if( entries.size()>0 ) {
                setStartPos( newStartPos, newStartViewPos );
                setEndPos( newEndPos, newEndViewPos );
            } else {
                // No entries returned
                setStartPos( null );
                setEndPos( null );
            }
        }
    }
    
    /*
     * Next navigation.
     */    
    private boolean next(PathPosition position, List<ViewEntry> entries) throws NotesException {
        // Flat mode: the navigator's max level already limits the depth, so plain next or
        // next-sibling gives the visible order.
        if( OPTIMIZATION_NAVNEXT && useNavNext ) {
            // Optimized navigation using the next/next sibling methods of the navigator.
            // The returned entries are added to the result entry list if any
            if( entries==null ) {
                // Fast optimized count navigation
                boolean next = (navigateSiblings? nav.gotoNextSibling(): nav.gotoNext());
                if( next ) {
                    position.incFlatIndex();
                    position.setViewPosition(nav.getCurrent().getPosition('.'));
                    return true;
                }
            } else {
                // Else build the entry list
                ViewEntry nextEntry = (navigateSiblings? nav.getNextSibling(): nav.getNext());
                if( nextEntry!=null ) {
                    position.incFlatIndex();
                    position.setViewPosition(nextEntry.getPosition('.'));
                    entries.add( wrapViewEntry(nextEntry,getDatabaseName(),position.getViewPosition()) );
                    return true;
                }
            }
            endReached = true;
            return false;
        }
        
        // We have to rewrite the navigation algorithm in order to correctly handle the expanded paths
        if( isExpanded(position.getViewPosition()) ) {
            if( entries==null ) {
                if( nav.gotoChild() ) {
                    position.incFlatIndex();
                    position.setViewPosition(nav.getCurrent().getPosition('.'));
                    return true;
                }
            } else {
                ViewEntry child = nav.getChild();
                if( child!=null ) {
                    position.incFlatIndex();
                    position.setViewPosition(child.getPosition('.'));
                    entries.add( wrapViewEntry(child,getDatabaseName(),position.getViewPosition()) );
                    return true;
                }
            }
        }
        if( entries==null ) {
            if( nav.gotoNextSibling() ) {
                position.incFlatIndex();
                position.setViewPosition(nav.getCurrent().getPosition('.'));
                return true;
            }
        } else {
            ViewEntry sibling = nav.getNextSibling();
            if( sibling!=null ) {
                position.incFlatIndex();
                position.setViewPosition(sibling.getPosition('.'));
                entries.add( wrapViewEntry(sibling,getDatabaseName(),position.getViewPosition()) );
                return true;
            }
        }
        // Back to the parent level
        while( nav.gotoParent() ) {
            // The position follows each parent as the loop climbs. If a later sibling move fails,
            // the position is left on the topmost parent reached.
            position.setViewPosition( nav.getCurrent().getPosition('.') );
            if( entries==null ) {
                if( nav.gotoNextSibling() ) {
                    position.incFlatIndex();
                    position.setViewPosition(nav.getCurrent().getPosition('.'));
                    return true;
                }
            } else {
                ViewEntry sibling = nav.getNextSibling();
                if( sibling!=null ) {
                    position.incFlatIndex();
                    position.setViewPosition(sibling.getPosition('.'));
                    entries.add( wrapViewEntry(sibling,getDatabaseName(),position.getViewPosition()) );
                    return true;
                }
            }
        }

        // It may reach the end of the view, restore the last valid position
        int flatIndex = position.getFlatIndex();
        String viewPos = position.getViewPosition();
        if( StringUtil.isNotEmpty(viewPos) ) {
            if( nav.gotoPos(viewPos,'.') ){
                position = new PathPosition(flatIndex,viewPos);
            }
        }
        endReached = true;
        return false;
    }

    
    /*
     * Move the navigator backward by count entries
     */
    private void rewind(PathPosition position, int count) throws NotesException {
        // Stops at the first row. position is then left wherever prev stopped.
        for( int i=0; i<count; i++ ) {
            if( !prev( position ) ) {
                return;
            }
        }
        // Update the position
        ViewEntry entry = nav.getCurrent();
        if( entry!=null ) {
            position.setViewPosition( entry.getPosition('.') );
        }        
    }
    /**
     * Steps one row backward in display order, mirroring next. Returns false only at the top of
     * the view.
     */
    private boolean prev(PathPosition position) throws NotesException {
        if( OPTIMIZATION_NAVNEXT && useNavNext ) {
            // Optimized algorithm that uses the previous/previous sibling methods of the navigator
            boolean prev = (navigateSiblings? nav.gotoPrevSibling(): nav.gotoPrev());
            if( prev ) {
                position.decFlatIndex();
                return true;
            }
            return false;
        }
        
        // The row before a node is the deepest last descendant of its previous sibling, following
        // only expanded branches.
        if( nav.gotoPrevSibling() ) {
            // If there is a sibling, select the last child of last expanded sibling node
            position.decFlatIndex();
            position.setViewPosition(nav.getCurrent().getPosition('.'));
            while( isExpanded(position.getViewPosition()) && nav.gotoChild() ) {
                position.setViewPosition(nav.getCurrent().getPosition('.'));
                while( nav.gotoNextSibling() ) { // loop on all the siblings
                    position.setViewPosition(nav.getCurrent().getPosition('.'));
                }
            }
            return true;
        }
        // With no previous sibling, the previous row is the parent. It must be expanded, since
        // this child was shown.
        if( nav.gotoParent() ) {
            // Else return the parent, which is ensure to be expanded
            position.decFlatIndex();
            position.setViewPosition(nav.getCurrent().getPosition('.'));
            return true;
        }
        //Normally this is not possible
        position.initFirst();
        return false;
    }

    
    /*
     * Move the navigator forward up to the requested index
     */
    private void skipMaxCount(PathPosition position, int index) throws NotesException {
        // Like positionTo, but for counting only. Reaching the end is recorded in endReached
        // instead of being returned.
        int diff = (int)Math.min((long)index - position.getFlatIndex(), Integer.MAX_VALUE);
        if( diff>0 ) {
            if( OPTIMIZATION_USESKIP && useNavNext ) {
                // The skip method handle the flat position
                int ndiff = skip( diff );
                if( ndiff>=0 ) {
                    // The skip method doesn't update the position
                    ViewEntry entry = nav.getCurrent();
                    if( entry!=null ) {
                        navigatorPosition.setViewPosition( entry.getPosition('.') );
                    }
                    // Uses navigatorPosition, because hasMoreRows passes in that same object.
                    navigatorPosition.setFlatIndex( position.getFlatIndex()+ndiff );
                }
                if( ndiff<diff ) {
                    this.endReached = true;
                }
                return;
            } else if( OPTIMIZATION_SETBUFFERMAX ) {
                // Improve performances by asking for lighter entries
                int flags = nav.getEntryOptions();
                if( OPTIMIZATION_LIGHTENTRY ) {
                    nav.setEntryOptions( 3 );
                }
                try {
                    // Try to optimize the count and the skip navigation
                    nav.setBufferMaxEntries( Math.min(diff,OPTIMIZATION_MAXBUFFERSIZE) );
                    for( int i=0; i<diff; i++ ) {
                        if( !next( position, null ) ) {
                            break;
                        }
                    }        
                    // Update the position
                    ViewEntry entry = nav.getCurrent();
                    if( entry!=null ) {
                        navigatorPosition.setViewPosition( entry.getPosition('.') );
                    }
                    return;
                } finally {
                    nav.setEntryOptions( flags );
                }
            }
        }
    }
    
    /**
     * Use the skip function of the navigator.
     */    
    private int skip(int count) throws NotesException {
        // In sibling mode the navigator's max level is 1. It is lowered to 0 during skip so that
        // children are not counted, then restored.
        if( navigateSiblings ) {
            // Child entries => limit the depth while skipping
            nav.setMaxLevel(0);
            try {
                return nav.skip(count);
            } finally {
                nav.setMaxLevel(1);
            }
        }
        return nav.skip(count);
    }

    /**
     * Create the Notes ViewNavigator depending on the user inputs.
     * Returns null if no view is available.
     */    
    private ViewNavigator createNavigator(View view) throws NotesException {
        if( view!=null ) {
            boolean optimizedNavigation = false;
            int offsetDepth = 0;   // normalize the view depth
            // Reset per build. It becomes true only if one of the optimized branches below
            // applies.
            useNavNext = false;
            
            // Initialize the sort column;
            if( StringUtil.isNotEmpty(this.getSortColumn()) ) {
                // Sort orders 0 and 1 sort ascending; any other value sorts descending.
                boolean ascending = (getSortOrder()==0 || getSortOrder()==1);
                try {
                    view.resortView(this.getSortColumn(), ascending);
                } catch (NotesException ex) {
                    // Only this error id is logged as a warning and ignored. The view keeps its
                    // current order, and every other error propagates.
                    if( ex.id==4766 ) {
                        // Cannot resort the view - do nothing
                        if( DominoLogger.VIEW.isWarnEnabled() ) {
                            DominoLogger.VIEW.warnp( this, "createNavigator", ex.text ); // We just log a warning here 
                        }
                    } else { 
                        throw ex;
                    }
                }
            }

            if (StringUtil.isNotEmpty(parentId)) {
                try {
                    Document doc = DominoUtils.getDocumentById(view.getParent(), parentId);
                    if( doc!=null ) {
                        nav = view.createViewNavFromDescendants(doc);
                        ViewEntry entry = nav.getCurrent();
                        if( entry!=null ) {
                            // Indents of entries under a parent document are reported relative to
                            // it. Entry subtracts this offset.
                            offsetColumnIndent = entry.getColumnIndentLevel();
                            if(canUseNavNext()){
                                optimizedNavigation = true;
                                // The offset is the depth of the first descendant minus 1. For
                                // first position "2.3.1" the offset is 2.
                                offsetDepth = PathPosition.getDepth(entry.getPosition('.'))-1;
                            }
                        }
                    }
                } catch (NotesException e) {
                    if( DominoLogger.DOCUMENT.isWarnEnabled() ) {
                        // Invalid parentId, warn only
                        UIViewRoot r = null;
                        String vurl = null;
                        FacesContext context = FacesContext.getCurrentInstance();
                        if( context!=null ) {
                            r = context.getViewRoot();
                            if( r!=null ) {
                                vurl = ((UIViewRootEx)r).getRequestUrl();
                            }
                        }
                        String msg = ResourceHandler.getLoggingString("warn.NOIViewNavigatorEx.BadParentID");
                        DominoLogger.DOCUMENT.warnp( this, "createNavigator", e, msg, parentId, vurl );
                    }
                }
            }
            // Parent id, category, start keys and the default are tried in that order. The first
            // navigator built wins.
            if( nav==null ) {
                // Filter using a category, this is not compatible with the parentId
                if (StringUtil.isNotEmpty(category) && view.isCategorized() ) {
                    nav = view.createViewNavFromCategory(category);
                    if( canUseNavNext() ) {
                        optimizedNavigation = true;
                        // Depth offset equals the number of category levels. For "A\B" it is 2.
                        offsetDepth = catLevel(category);
                    }
                }
            }
            if( nav==null ) {
                // Position to a specific document, this is not compatible with the previous parameters
                if (!DominoUtils.isKeysEmpty(startKeys) ) {
                    ViewEntry entry = DominoUtils.getViewEntryByKeyWithOptions(view, startKeys, 2243);
                    if (entry!=null) {
                        nav = view.createViewNavFrom(entry);
                        String entryPos = entry.getPosition('.');
                        int p = entryPos.indexOf('.');
                        // For a nested entry such as "3.2.1", the navigator starts at its
                        // top-level ancestor "3", so that levels count from the root.
                        if( p>=0 ) {
                            // Create a navigator from the top of the tree, this is the simplest way to initialize the depth
                            String rootPos = entryPos.substring(0,p);
                            ViewNavigator rootNav = view.createViewNav();
                            try {
                                ViewEntry rootEntry = rootNav.getPos(rootPos,'.');
                                nav = view.createViewNavFrom(rootEntry);
                            } finally {
                                rootNav.recycle();
                            }
                        } else {
                            nav = view.createViewNavFrom(entry);
                        }
                        entry.recycle();
                        if(canUseNavNext()){
                            optimizedNavigation = true;
                        }
                    }
                }
            }
            // Default
            if( nav == null ) {
                nav = view.createViewNav();
                if(canUseNavNext()){
                    optimizedNavigation = true;
                }
            }
            
            // Setup the navigation type and levels
            if( optimizedNavigation ) {
                // Set the max level to expandLevel'+depth offset
                final int vlevel = 30;
                // Level 30 is the ceiling. With expand level 3 and offset 1: min(30, min(30, 2) +
                // 1) = 3.
                int maxLevel = Math.min(vlevel, Math.min(vlevel, getExpandLevel()-1)+offsetDepth); // the getExpandLevel starts at 0
                // Max level 0 shows only top rows. It is mapped to max level 1 with sibling
                // navigation, which keeps children out of the counts.
                if( maxLevel==0 ) {
                    // This will become a navigator on sibling nodes => be carefull with the depth of the root navigator
                    this.navigateSiblings = true;
                    nav.setMaxLevel(maxLevel+1);
                } else {
                    nav.setMaxLevel(maxLevel);
                }
                useNavNext = true;
            } else if(true) {
                // Setup a 30 rows prefetch buffer
                nav.setCacheGuidance(30, 0);
            } else {
                // Setup a 10 rows prefetch buffer
                nav.setCacheGuidance(10, 1);
            }
            // Applied even when no offset was found, which resets any value from a previous build.
            setDepthOffset( offsetDepth );
        }
        return nav;
    }
    
    /**
     * The flat next/skip path cannot honor per-path expand or collapse choices. Any such choice
     * forces manual navigation.
     */
    protected boolean canUseNavNext() {
        if( this.getCollapsedPaths()!=null && !this.getCollapsedPaths().isEmpty() ) {
            return false;    
        }
        if( this.getExpandedPaths()!=null && !this.getExpandedPaths().isEmpty() ) {
            return false;
        }
        return true;
    }

    /**
     * Counts backslash-separated category levels. A category with no backslash is depth 1.
     */
    private static int catLevel(String category) {
        // Find the ancestor node
        int depth = 1;
        for (int i = 0, len=category.length(); i < len; ++i) {
            char ch = category.charAt(i);
            if (ch=='\\') { // compute the depth
                depth++;
            }
        }
        return depth;
    }

    
    // ======================================================================================
    // View entries
    // ======================================================================================
    
    /**
     * Extension of the DominoViewEntry in order to rewrite the functions normalized
     * for the offset.
     */
    public static class Entry extends DominoViewEntry {
        private static final long serialVersionUID = 1L;

        public Entry() {
        }
        public Entry(ViewEntry b, String dbname, String pathpos, int columnLevelOffset) throws NotesException {
            super(b,dbname,pathpos);
            // The column indent is made relative to the parent-id root, so the first level below
            // the parent shows as 0.
            this.columnIndentLevel -= columnLevelOffset; // apply the column indent offset
        }
    }
    
    
    @Override
    public ViewEntry wrapViewEntry( ViewEntry entry, String databaseName, String pathPosition ) throws NotesException {
        return new Entry(entry,databaseName,pathPosition,offsetColumnIndent);
    }



    // Debugging
    private void displayCurrentEntry( String label ) {
        try {
            ViewEntry current = null;
            if( nav!=null ) {
                current = nav.getCurrent();
            }
            if( current!=null ) {
                StringBuilder b = new StringBuilder();
                if( label!=null ) {
                    b.append(label);
                    b.append(", ");
                }
                b.append( current.getPosition(':') );
                b.append( "=" );
                Vector<?> columnValues = current.getColumnValues();
                for( int j=0; j<columnValues.size(); j++ ) {
                    if( j>0 ) {
                        b.append( ";" );
                    }
                    b.append( columnValues.get(j).toString() );
                }
                // Output goes to standard output for debugging only.
                System.out.println( b.toString() );
            } else {
                System.out.println("<null>");
            }
        } catch( NotesException ex ) {
            ex.printStackTrace();
        }
    }
}
