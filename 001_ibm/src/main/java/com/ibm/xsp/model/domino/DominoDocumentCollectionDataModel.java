/*
 * Adapts a Domino DocumentCollection to a tabular JSF data model that exposes one document at a
 * time. The row index and current document change together in setRowIndex, which picks a
 * collection call suited to each move and tells registered listeners about every change of row.
 * getRowData and isRowAvailable only report that state. The row count is read once, when the
 * collection is set.
 */
package com.ibm.xsp.model.domino;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.TabularDataModel;

import javax.faces.FacesException;
import javax.faces.model.DataModelEvent;
import javax.faces.model.DataModelListener;

import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public class DominoDocumentCollectionDataModel extends TabularDataModel {
    private DocumentCollection collection;
    /**
     * Taken from getCount when the data is set and not read again, so getRowCount keeps this value
     * until setWrappedData runs.
     */
    private int collectionSize;
    private Document currentDocument;
    private int currentIndex;
    
    public DominoDocumentCollectionDataModel(DocumentCollection collection) {
        currentIndex = -1;
        setWrappedData(collection);
    }
    
    public Object getWrappedData() {
        return collection;
    }
    
    public void setWrappedData(Object data) {
        try {
            // Reset the position, then move to the first row if there is a collection
            currentIndex = -1;
            currentDocument = null;
            if(data instanceof DocumentCollection) {
                this.collection = (DocumentCollection)data;
                this.collectionSize = this.collection.getCount();
                // Because currentIndex was just reset to -1, this call never hits the same-index
                // early return, so the first document is always fetched again. For an empty
                // collection it leaves row 0 with no document.
                setRowIndex(0);
            } else {
                this.collection = null;
                this.collectionSize = 0;
            }
        } catch(NotesException ex) {
            throw new FacesException(ex);
        }
    }

    public int getRowCount() {
        return collectionSize;
    }
    
    public boolean isRowAvailable() {
        if(currentDocument!=null) {
            return true;
        }
        return false;
    }
    
    public Object getRowData() {
        return currentDocument;
    }
    
    public int getRowIndex() {
        return currentIndex;
    }
    
    public void setRowIndex(int rowIndex) {
        try {
            if(rowIndex<-1) { 
                throw new IllegalArgumentException(StringUtil.format(ResourceHandler.getString("DominoDocumentCollectionDataModel.rowIndex0collectionSize1"),
                		new Object[]{Integer.valueOf(rowIndex),Integer.valueOf(collectionSize)}));
            }
            // Selecting the current row again returns early and fires no event.
            if(rowIndex==currentIndex) {
                return;
            }
            
            // Check the index of the document to return, set the current document
            // to the next one if it is just a forward
            if(rowIndex==-1 || rowIndex>=collectionSize) {
                currentDocument = null;
            } else {
                // Example with five documents and the model at row 1: row 2 uses getNextDocument,
                // row 0 getFirstDocument and row 4 getLastDocument. Row 3 falls to
                // getNthDocument(4), since the collection counts from 1. The next and previous
                // steps move from the collection's own cursor, so they rely on it still sitting on
                // the current document.
                if(rowIndex==0) {
                    currentDocument = collection.getFirstDocument();
                } else if(rowIndex==collectionSize-1) {
                    currentDocument = collection.getLastDocument();
                } else if(currentDocument!=null && currentIndex+1==rowIndex) {
                    currentDocument = (Document)collection.getNextDocument();
                } else if(currentDocument!=null && currentIndex-1==rowIndex) {
                    currentDocument = (Document)collection.getPrevDocument();
                } else {
                    currentDocument = (Document)collection.getNthDocument(rowIndex+1);
                }
            }
            currentIndex = rowIndex;
            
            // Dispatch the selection event
            DataModelListener[] listeners = this.getDataModelListeners();
            if(listeners != null) {
                DataModelEvent event = new DataModelEvent(this, currentIndex, currentDocument);
                for (int i = 0, n = listeners.length; i < n; i++) {
                    if(listeners[i] != null) {
                        listeners[i].rowSelected(event);
                    }
                }
            }
            
        } catch(NotesException ex) {
            throw new FacesException(ex);
        }
    }
}
