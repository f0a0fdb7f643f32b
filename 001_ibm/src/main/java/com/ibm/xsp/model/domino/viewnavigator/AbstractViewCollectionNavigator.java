/*
 * Reads pages of view entries from a ViewEntryCollection that the subclass builds in
 * createCollection. The collection is created on the first read, reused on later reads, and
 * released by recycle. totalCount is -1 while unknown. reset returns the count to -1 but keeps the
 * cached collection.
 */
package com.ibm.xsp.model.domino.viewnavigator;

import com.ibm.commons.util.StringUtil;
import com.ibm.jscript.types.FBSNumber;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.domino.ResourceHandler;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

public abstract class AbstractViewCollectionNavigator extends AbstractNavigator  {
	private static final long serialVersionUID = 1L;

	private int totalCount;
	private transient ViewEntryCollection coll;
	
	public AbstractViewCollectionNavigator(boolean unreadMarks) {
		super(unreadMarks);
		// -1 marks the count as unknown until a collection is read.
		this.totalCount = -1;
	}

	protected void updateCount(int totalCount) {
		this.totalCount = totalCount;
	}

	@Override
    public void reset() {
		totalCount = -1;
	}
	
	@Override
	public int getCount() {
		return totalCount;
	}
	
	@Override
    public void recycle() {
		if(coll!=null) {
			try {
				coll.recycle();
			} catch(NotesException ex) {}
			coll = null;
		}
	}
	
	@Override
	public List<ViewEntry> readEntries(View view, int index, int count) {
		try {
			initNavigator(view);
			ArrayList<ViewEntry> entries = new ArrayList<ViewEntry>(count);
			// On the first read, the count comes only from whatever createCollection records.
			// Later reads refresh it from the cached collection.
			if(coll==null) {
				coll = createCollection(view);
			} else {
				updateCount(coll.getCount());
			}
			int i=index+1;
			// index is 0-based while getNthEntry is 1-based, so index 10 reads the 11th entry, and
			// that entry is labelled "11".
			ViewEntry ve = index==0 ? coll.getFirstEntry() : coll.getNthEntry(index+1);
			while(count>0 && ve!=null) {
				// Entries are numbered by their 1-based position in the collection.
				entries.add(wrapViewEntry(ve,getDatabaseName(),FBSNumber.toString(i)));
				i++;
				count--;
				if(count>0) { // avoid a read ahead at the end
					ve = this.coll.getNextEntry();
				}
			}
			return entries;
		} catch (NotesException ex) {
			// Falls back to a localized message when the Notes exception has no text.
			throw new FacesExceptionEx(StringUtil.isEmpty(ex.text) ? ResourceHandler.getString("AbstractViewCollectionNavigator.ErrorwhilebrowsingNotesview") : ex.text, ex);
		}
	}

	protected abstract ViewEntryCollection createCollection(View view) throws NotesException;
}
