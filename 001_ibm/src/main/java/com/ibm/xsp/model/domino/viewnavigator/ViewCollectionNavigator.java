package com.ibm.xsp.model.domino.viewnavigator;

import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntryCollection;

/**
 * Loads every entry of the view into one collection and sets the row count from its size, so it
 * suits only small views.
 */
public class ViewCollectionNavigator extends AbstractViewCollectionNavigator {

    private static final long serialVersionUID = 1L;
    
    // This navigator doesn't implement the skipping of entries for improving the
    // random navigation in the collection, as it assumes that the collection has already
    // been fully loaded.
    // Note that this should NOT be used for large collection, for which it's not possible
    // to have the collection in memory.
    
    public ViewCollectionNavigator(boolean unreadMarks) {
        super(unreadMarks);
    }
    
    @Override
    protected ViewEntryCollection createCollection(View view) throws NotesException {
        ViewEntryCollection col = view.getAllEntries();
        updateCount(col.getCount());
        return col;
    }
}
