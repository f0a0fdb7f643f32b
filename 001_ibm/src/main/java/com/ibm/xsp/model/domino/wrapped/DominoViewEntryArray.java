package com.ibm.xsp.model.domino.wrapped;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.model.domino.DominoViewDataContainer;
import com.ibm.xsp.model.domino.ViewNavigatorEx;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lotus.domino.View;

/**
 * Cache of a contiguous window of view rows. Source index first maps to list index 0.
 */
public final class DominoViewEntryArray implements Iterable<DominoViewEntry>, Externalizable {
    
    // Domino view container owning this data array
    private transient DominoViewDataContainer container; 
    
    // First entry of the data in the source data model
    private int _first;
    // Count of entries
    private int _count;
    // Array of entries
    private List<DominoViewEntry> _entries = Collections.EMPTY_LIST; 
    
    //
    // Externalization
    //
        
    public void writeExternal(ObjectOutput out) throws IOException {
        // Each entry is written in its own externalized format with no class header, so
        // readExternal must rebuild every entry as a DominoViewEntry.
        out.writeInt(_first);
        out.writeInt(_count);
        int size = _entries.size();
        out.writeInt(size);
        for(int i=0; i<size; i++) {
            _entries.get(i).writeExternal(out);
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        _first = in.readInt();
        _count = in.readInt();
        int size = in.readInt();
        // A size of zero shares the immutable empty list. Adding to that list would throw, so
        // readEntries or a non-empty read must replace it first.
        if(size>0) {
            _entries = new ArrayList<DominoViewEntry>(size);
            for(int i=0; i<size; i++) {
                DominoViewEntry e = new DominoViewEntry();
                e.readExternal(in);
                _entries.add(e);
            }
        } else {
            _entries = Collections.EMPTY_LIST;
        }
    }

    /*
     * Constructor without container, used to do the serialization/deserialization
     */
    public DominoViewEntryArray() {
    }
    
    /*
     * Constructor with a container context
     */
    public DominoViewEntryArray(DominoViewDataContainer container) {
        this.container = container;
    }
    
    /*
     * Return the first entry in the data source
     */
    public int getFirst() {
        return _first;
    }

    /*
     * Return the count of data in the array
     */
    public int getCount() {
        return _count;
    }

    /*
     * Clear the array data
     */
    public void clear() {
        _first = 0;
        _count = 0;
        _entries = Collections.EMPTY_LIST;
    }
    
    /*
     * Get an entry given an index in the data source
     */
    public DominoViewEntry get(int index) {
        // Indexes outside the window [_first, _first+_count) return null instead of throwing. For
        // example, with _first=20 and _count=10, index 25 maps to list slot 5, and index 30
        // returns null.
        if(index>=_first && index<_first+_count) {
            return _entries.get(index-_first);
        }
        return null;
    }

    /*
     * Iterator on the cached entries
     */
    public Iterator<DominoViewEntry> iterator() {
        return _entries.iterator();
    }
    
    /*
     * Read the entries from the view navigator
     */
    public void readEntries(ViewNavigatorEx navigator, View view, int first, int count) {
        // _count comes from the number of rows actually read, which can be fewer than requested
        // near the end of the view.
        _entries = (List<DominoViewEntry>)(List)navigator.readEntries(view, first, count);        
        _first = first;
        _count = _entries.size();
    }
    
    /*
     * Dispose of the wrapped objects from the Domino objects
     */
    public void discardWrappedObject() {
        // Needs the container. After deserialization this fails until afterDeserializing has been
        // called.
        String dataCache = container.getDataCache();
        // In "nodata" mode nothing is kept, and the whole window is cleared so it will be read
        // again.
        if(!StringUtil.equals(dataCache, "nodata")) {         
            for(int i=0, count=_entries.size(); i<count; i++) {
                _entries.get(i).discardWrappedObject(dataCache);
            }
        } else {
            clear();
        }
    }
    
    /*
     * Called before serializing
     */
    public void beforeSerializing() {
        // Discarding before serialization keeps backend objects, which cannot be serialized, out
        // of the stream.
        String dataCache = container.getDataCache();
        // Discard the transient data first
        if(!StringUtil.equals(dataCache, "nodata")) { 
            for(int i=0, count=_entries.size(); i<count; i++) {
                _entries.get(i).discardWrappedObject(dataCache);
            }
        } else {
            clear();
        }
    }
    
    /*
     * Called after deserializing
     */
    public void afterDeserializing(DominoViewDataContainer container) {
        // Save reference to the container
        this.container = container;
    }

}
