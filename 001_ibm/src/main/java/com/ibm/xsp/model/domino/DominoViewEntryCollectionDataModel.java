/*
 * Exposes a Domino ViewEntryCollection as a tabular model whose 0-based row index maps onto the
 * collection's 1-based entries. It keeps one current entry and its index. The count is read once
 * when the data is set, and setRowIndex picks the cheapest way to reach the requested entry, then
 * notifies the listeners.
 */
package com.ibm.xsp.model.domino;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.TabularDataModel;

import javax.faces.FacesException;
import javax.faces.model.DataModelEvent;
import javax.faces.model.DataModelListener;

import lotus.domino.NotesException;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

public class DominoViewEntryCollectionDataModel extends TabularDataModel {
    
	private ViewEntryCollection collection ;
    /**
     * Cached from getCount when the data is set; it is not refreshed if the collection changes
     * later.
     */
    private int collectionSize ;   
	private ViewEntry currentEntry ;
	private int currentIndex ;
            
    public DominoViewEntryCollectionDataModel(ViewEntryCollection collection) {
        setWrappedData(collection) ;
    }    
    
    public Object getWrappedData() {
        return collection ;    
    }
    
    /**
     * Resets the index to -1 before calling setRowIndex(0), so the unchanged-index early return
     * cannot skip loading the first entry. Data that is not a collection, including null, leaves
     * an empty model.
     */
    public void setWrappedData(Object data) {
        try {
            this.currentIndex = -1 ;
            this.currentEntry = null ;
            if(data instanceof ViewEntryCollection) {
    			this.collection = (ViewEntryCollection)data ;
    			this.collectionSize = collection.getCount() ;
                setRowIndex(0) ; 
            }
            else {
                this.collection = null ;
                this.collectionSize = 0 ;
            }
            
        }catch(NotesException ne) {
            throw new FacesException(ne) ;
        }
            
    }
        
    public int getRowCount() {
        return collectionSize ;    
    }
    
    public boolean isRowAvailable() {
        if(currentEntry!=null) {
            return true ;   
        }
        return false ;
    }
    
    public Object getRowData() {
        return currentEntry ;
    }
    
    public int getRowIndex() {
        return currentIndex ;
    }
    
    /**
     * Valid indexes run from -1 to collectionSize-1; larger indexes clear the entry but are still
     * stored as the current index.
     */
    public void setRowIndex(int rowIndex) {
        try {
            if(rowIndex<-1) {
                // Only indexes below -1 are rejected.
                throw new IllegalArgumentException(StringUtil.format(ResourceHandler.getString("DominoViewEntryCollectionDataModel.rowIndex0collectionSize1"),  //$NLX-DominoViewEntryCollectionDataModel.rowIndex0collectionSize1-1$
                                                                     new Object[]{rowIndex, collectionSize}));
            }
            if(rowIndex==currentIndex) {
                // Setting the same index again does nothing, and the listeners are not notified.
                return ;
            }
            if(rowIndex==-1 || rowIndex>=collectionSize) {
                currentEntry = null ;
            }
            else {
                // The first and last entries are fetched directly before neighbour moves are
                // tried.
                if(rowIndex==0) {
                    currentEntry = collection.getFirstEntry() ;
                }
                else if(rowIndex==collectionSize-1) {
                    currentEntry = collection.getLastEntry() ;
                }
                else if(currentEntry!=null && currentIndex+1==rowIndex) {
                    // A step from index 3 to 4 continues from the current entry with getNextEntry.
                    currentEntry = collection.getNextEntry() ;
                }
                else if(currentEntry!=null && currentIndex-1==rowIndex) {
                    currentEntry = collection.getPrevEntry() ;
                }
                else {
                    // A jump such as 3 to 7 fetches getNthEntry(8), since the collection counts
                    // from 1.
                    currentEntry = collection.getNthEntry(rowIndex+1) ;
                }
            }
            currentIndex = rowIndex ;
            // Notify the listeners
            DataModelListener[] listeners = getDataModelListeners();
            if(listeners!=null) {
                // The event carries the new index and the new entry, which may be null.
                DataModelEvent event = new DataModelEvent(this, currentIndex, currentEntry);
                for(int i=0, n=listeners.length; i<n; i++) {
                    if(listeners[i]!=null) {    
                        listeners[i].rowSelected(event);
                    }
                }            
            }
        }catch(NotesException ne) {
            throw new FacesException(ne) ;
        }
    }
}
