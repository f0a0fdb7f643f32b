/*
 * Reads rows of a Notes view through the native C collection API instead of the Java ViewEntry
 * classes, for plain views with no full-text search or keys. createNavigator builds a
 * NativeNavigatorEx, whose readEntries opens a collection handle by view name, wraps it in a
 * StraightNavigator and turns each native summary record into an Entry. StraightNavigator moves
 * one shared position forward with NIFReadEntries, adding to the outer navigator's nativeCount and
 * setting nativeEndReached when the view runs out. hasMoreRows reuses that cursor to skip ahead.
 * The native collection is closed only in recycle, which reset also calls.
 */
package com.ibm.xsp.model.domino.viewnavigator;

import com.ibm.commons.util.StringUtil;
import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.BackendBridge;
import com.ibm.domino.napi.c.Nif;
import com.ibm.domino.napi.c.Os;
import com.ibm.domino.napi.c.data.SummaryData;
import com.ibm.domino.napi.c.ref.DWORDRef;
import com.ibm.domino.napi.c.ref.WORDRef;
import com.ibm.domino.napi.c.struct.COLLECTIONPOSITION;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.domino.ViewNavigatorEx;
import com.ibm.xsp.model.domino.ViewNavigatorFactory;
import com.ibm.xsp.model.domino.wrapped.DominoViewEntry;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;

public class NativeViewNavigatorEx {

    static final int READ_MASK = 59391;
    
    /**
     * Returns null whenever the factory carries a non-empty full-text search or any keys object,
     * so a native navigator is built only for browsing the whole view.
     */
    public static ViewNavigatorEx createNavigator(ViewNavigatorFactory factory) {
        // View with a ft search => no navigator
        String ftSearch = factory.getFTSearch();
        if(StringUtil.isNotEmpty(ftSearch)) {
            return null;
        }

        // View with a keys argument => no navigator
        Object keys = factory.getKeys();
        if(keys!=null) {
            return null;
        }
        
        // Otherwise, use a navigator...
        return new NativeNavigatorEx(factory);
    }

    /**
     * Tracks how far the native cursor has moved in nativeCount and whether the view ran out in
     * nativeEndReached; StraightNavigator updates both while it reads or skips, and getCount and
     * hasMoreRows report from them.
     */
    static class NativeNavigatorEx extends AbstractFullNavigator {
        
        private static final long serialVersionUID = 1L;
        
        /**
         * -1 means no read has happened since construction or reset; readEntries sets it to 0
         * before counting.
         */
        private int nativeCount = -1;

        // A boolean marking that the navigator as no more rows after the start
        private boolean nativeEndReached;
        
        /**
         * Transient, so it is null after deserialization and hasMoreRows opens a new one on
         * demand; it holds a native collection handle that recycle must close.
         */
        private transient StraightNavigator nativeNav;

        NativeNavigatorEx(ViewNavigatorFactory factory) {
            super(factory.isUnreadMarks());
        }

        /**
         * Closes the native collection and forgets the count and the end state, so the next read
         * starts over.
         */
        @Override
        public void reset() {
            recycle();
            nativeEndReached = false;
            nativeCount = -1;
        }

        @Override
        public void recycle() {
            if(nativeNav!=null) {
                nativeNav.recycle();
                nativeNav = null;
            }
        }

        @Override
        public int getCount() {
            return nativeCount;
        }

        @Override
        public List<ViewEntry> readEntries(final View view, final int start, int count) {
            try {
                initNavigator(view); // In case it hasn't been done...

                final ArrayList<ViewEntry> entries = new ArrayList<ViewEntry>(count);
                // Closing the previous navigator first releases its collection handle before the
                // field is replaced.
                recycle();
                nativeNav = createNativeNavigator(view);
                nativeCount = 0;
                nativeEndReached = false;
                nativeNav.readEntries(start+1,count,entries);
                return entries;
            } catch(Exception ex) {
                // Native and Notes failures alike are wrapped in one Faces exception.
                throw new FacesExceptionEx(ResourceHandler.getString("NativeViewNavigatorEx_ErrorWhileBrowsingNotesView"), ex); // $NLX-NativeViewNavigatorEx.ErrorwhilebrowsingNotesview-1$
            }
        }

        @Override
        public boolean canHaveMoreRows() {
            return true;
        }
        

        @Override
        public int hasMoreRows(View view, int end) {
            try {
                if(nativeEndReached || end<=getCount()) {
                    return Math.min(end, getCount());
                }
                if(nativeNav==null) {
                    if(end<=getCount()) {
                        return getCount(); 
                    }
                    // Without a view no collection can be opened, so the end is recorded and the
                    // current count is final.
                    if(view==null) {
                        nativeEndReached = true;
                        return getCount();
                    }
                    nativeNav = createNativeNavigator(view);
                    if(nativeNav==null) {
                        nativeEndReached = true;
                        return getCount();
                    }
                }

                // Try to navigate to the references row
                nativeNav.skipEntries(end-nativeCount);
                
                return getCount();
            } catch(Exception ex) {
                throw new FacesExceptionEx(ResourceHandler.getString("NOIViewNavigatorEx.ErrorwhilebrowsingNotesview"), ex); // $NLX-NOIViewNavigatorEx.ErrorwhilebrowsingNotesview-1$
            }
        }

        private StraightNavigator createNativeNavigator(View view) throws NotesException, NException {
            long hdb = NativeViewNavigatorEx.getDatabase(view);
            long hColl = NativeViewNavigatorEx.openCollection(hdb, view);
            // Capped at 30 and taken from the larger of the depth offset and the expand level
            // minus one; for example, depth offset 0 and expand level 3 give 2.
            int maxLevel = Math.min(30, Math.max(getDepthOffset(), getExpandLevel()-1));
            return new StraightNavigator(view, hColl, maxLevel);
        }

        /**
         * Wraps one open collection handle and a COLLECTIONPOSITION that the native calls advance
         * in place, so successive readEntries and skipEntries calls continue from where the last
         * one stopped.
         */
        class StraightNavigator {
            View view;
            private long hColl;
            private COLLECTIONPOSITION indexPos;
            private short navigateFlags = 0;
        
            StraightNavigator(View view, long hColl, int maxLevel) {
                this.view = view;
                this.hColl = hColl;
                
                
                this.indexPos = new COLLECTIONPOSITION();
                this.navigateFlags |= 0x0001; // navigate to the next entry
                if(maxLevel>=0) {
                    this.navigateFlags |= 0x0200; // limit the navigation to the max level
                    this.indexPos.setMaxLevel((byte)maxLevel);
                }
            }
        
            long getHandle() {
                return hColl;
            }
            
            /**
             * Reads in a loop because one native call may return fewer entries than asked; each
             * batch becomes Entry objects appended to the caller's list.
             */
            void readEntries(int skip, int count, final List<ViewEntry> entries) throws NException {
                final DWORDRef notesFound = new DWORDRef();
                final WORDRef signalFlags = new WORDRef();
                final DWORDRef numSkipped = new DWORDRef();
                int readMask = 8379;
                
                int countToRead = count;
                while(true) {
                    long hBuffer = Nif.NIFReadEntries(hColl, indexPos, navigateFlags, skip, navigateFlags, countToRead, readMask, null, numSkipped, notesFound, signalFlags);
                    // numSkipped includes the landing step, hence the minus one.
                    nativeCount += numSkipped.value-1;
                    // Fewer steps than asked means the collection ended before the target row, so
                    // nothing is read.
                    if(numSkipped.value < skip) {
                        nativeEndReached = true;
                        return;
                    }
                    try {
                        if(hBuffer==0) {
                            break;
                        }
                        // The buffer must be locked to get a pointer for parsing and unlocked
                        // before it is freed; the nested finally blocks keep that order even if
                        // parsing throws.
                        long ptr = Os.OSLockObject(hBuffer);
                        try {
                            SummaryData.iterateEntries(new SummaryData.EntryIterator() {
                                public void entry(SummaryData.Entry entry) {
                                    Entry e = new Entry(view, entry, getDatabaseName());
                                    entries.add(e);
                                }
                            }, notesFound.value, readMask, ptr, 0);
                        } finally {
                            Os.OSUnlockObject(hBuffer);
                        }
                    } finally {
                        Os.OSMemFree(hBuffer);
                    }
                    
                    // Read the next entries
                    skip = 1;
                    countToRead -= notesFound.value;
                    nativeCount += notesFound.value;
                    // Continue while the end of the range has been signaled
                    if((signalFlags.value & 0x0020) == 0) {
                        break;
                    }
                } 
    
                // The count must be exactly the same being there is no more entries than what is specified
                if(count>0 && entries.size()<count) {
                    nativeEndReached = true;
                }
            }
    
            /**
             * Steps like readEntries but with a read count of zero and no read mask, so only the
             * position and nativeCount move and no buffer is requested.
             */
            void skipEntries(int skip) throws NException {
                final WORDRef signalFlags = new WORDRef();
                final DWORDRef numSkipped = new DWORDRef();
    
                while(true) {
                    Nif.NIFReadEntries(hColl, indexPos, navigateFlags, skip, navigateFlags, 0, 0, null, numSkipped, null, signalFlags);
                    nativeCount += numSkipped.value-1;
                    if(numSkipped.value < skip) {
                        nativeEndReached = true;
                        return;
                    }
                    if((signalFlags.value & 0x0020) == 0) {
                        break;
                    }
                } 
            }
        
            /**
             * Zeroes the handle and drops the position after freeing them, so a second call does
             * nothing; any failure while closing is ignored.
             */
            void recycle() {
                try {
                    if(hColl!=0) {
                        NativeViewNavigatorEx.closeCollection(hColl);
                        hColl=0;
                    }
                    if(indexPos!=null) {
                        indexPos.free();
                        indexPos=null;
                    }
                } catch(Exception ex) {
                    // swallow all the exceptions
                }
            }
        }
    }
    
    /**
     * Uses a read-only database handle obtained from the view's parent Database.
     */
    private static long getDatabase(View view) throws NotesException, NException {
        Database db = view.getParent();
        return BackendBridge.getDatabaseHandleRO(db);
    }

    /**
     * A view id of 0 from the name lookup means the view was not found, and an NException naming
     * the view and the database file is thrown instead of opening a collection.
     */
    private static long openCollection(long hdb, View view) throws NotesException, NException {
        int viewId = findViewId(hdb, view);
        if(viewId!=0) {
            long hColl = Nif.NIFOpenCollection(hdb, hdb, viewId, (short)0, 0, null, null, null, null);
            return hColl;
        }
        throw new NException(null, ResourceHandler.getString("TagCloudContent.Unknownview0indatabase1"),  // $NLX-TagCloudContent.Unknownview0indatabase1-1$
            new Object[]{
                view.getName(),
                view.getParent().getFileName()
            }
        );
    }

    private static void closeCollection(long hColl) throws NException {
        Nif.NIFCloseCollection(hColl);
    }
    
    private static int findViewId(long hdb, View view) throws NotesException, NException {
        return Nif.NIFFindView(hdb,view.getName());
    }
    
    /**
     * Builds a view entry straight from a native summary record instead of from a Notes ViewEntry.
     */
    public static class Entry extends DominoViewEntry {

        private static final long serialVersionUID = 1L;
        
        /**
         * Transient, so it is null after deserialization and getDatabase then falls back to the
         * superclass.
         */
        private transient View view;

        public Entry() {
        }
        
        public Entry(View view, SummaryData.Entry e, String databaseName) {
            super(databaseName, e.position);
            this.view = view;
            UNID = e.unid;
            // The note id is kept as lowercase hex text without leading zeros; for instance 0x1F2
            // becomes "1f2".
            noteId = Integer.toString(e.noteId, 16);
            // The high bit of the note id marks a category row; a total row has both of the two
            // top bits set.
            isCategory = (e.noteId & 0x80000000) != 0;
            isDocument = !isCategory;
            // Because the two top bits include the high bit, a total row is also flagged as a
            // category and not as a document.
            isTotal = (e.noteId & 0xC0000000)==0xC0000000;
            isValid = true;
            isConflict = false;
            siblingCount = e.indexSiblings;
            childCount = e.indexChildren;
            descendantCount = e.indexDescendants;
            indentLevel = e.indentLevels;
            FTSearchScore = 0;
            // The same indent level serves both for the row and for column indentation.
            columnIndentLevel = e.indentLevels;
            javaColumnValues = e.values; 
        }

        @Override
        public Database getDatabase() throws NotesException {
            if(view!=null) {
                return view.getParent();
            }
            return super.getDatabase();
        }
    }
}
