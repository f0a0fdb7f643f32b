/*
 * Wraps a Domino ViewEntry so it can be serialized: entry methods are delegated to the wrapped
 * entry, and a copy of the column values is kept as Java objects. The constructor turns on Java
 * dates and takes a snapshot of the column values. writeExternal and readExternal store only that
 * snapshot, using a tagged format. getColumnValues lazily turns the snapshot back into Notes
 * values, creating DateTime objects from the current session, and the clear and recycle methods
 * release those converted values. getOpenPageURL builds links to open or edit the entry's
 * document, and like the delegating methods it needs a live wrapped entry.
 */
package com.ibm.xsp.model.domino.wrapped;

import com.ibm.commons.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.domino.xsp.module.nsf.platform.PlatformUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.domino.DominoUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.Vector;

import javax.faces.application.ViewHandler;
import javax.faces.context.FacesContext;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

/**
 * Externalizable needs the public no-argument constructor below, which leaves every field null
 * until readExternal fills in the column values.
 */
public abstract class AbstractDominoViewEntry implements Externalizable, ViewEntry {
    // Not present in view
    public static final int VC_NOT_PRESENT = 65535;
    
    /**
     * Live entry being wrapped; it is null after deserialization or recycle, and every delegating
     * method dereferences it.
     */
    protected transient ViewEntry _wrappedObject;
    /**
     * Lazily built Notes form of javaColumnValues, with Dates turned into DateTime objects; it is
     * built again after being cleared or recycled.
     */
    protected transient Vector notesColumnValues;
    
    /*
     * Serialization of the column values from the view entry.
     * We store these as java values
     */

    protected Vector     javaColumnValues;
    
    /**
     * Only the column snapshot is written; the transient wrapped entry and the converted values
     * are not.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        writeValueVector(out, javaColumnValues);
    }
    
    /**
     * Replaces the column values; the wrapped entry and the converted values stay null afterwards.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        javaColumnValues = readValueVector(in);
    }

    /**
     * Writes the count, then for each value a tag byte and its data: 0 null, 1 String via
     * writeUTF, 2 Double, 3 Date as epoch milliseconds, 4 nested Vector recursively, 5 anything
     * else via writeObject, which needs it to be Serializable. A null vector is written as size 0.
     * For example, ["A", 2.0] becomes int 2, byte 1, "A", byte 2, 2.0. writeUTF throws for strings
     * over 65535 encoded bytes.
     */
    private static void writeValueVector(ObjectOutput out, Vector vc) throws IOException {
        int size = vc!=null ? vc.size() : 0;
        out.writeInt(size);
        for(int i=0; i<size; i++) {
            Object v = vc.get(i);
            // {String, Double, Date, Vector, Serializable}
            if(v==null) {
                out.writeByte(0);
            }
            else if(v instanceof String) {
                out.writeByte(1);
                out.writeUTF((String)v);
            } else if(v instanceof Double) {
                out.writeByte(2);
                out.writeDouble((Double) v);
            }else if(v instanceof Date) {
                out.writeByte(3);
                out.writeLong(((Date)v).getTime());
            }else if(v instanceof Vector) {
                out.writeByte(4);
                writeValueVector(out,(Vector)v);
            }else{
                out.writeByte(5);
                out.writeObject(v);
            }
        }
    }
    /**
     * Reverses writeValueVector tag by tag, so both methods must keep the same tag numbers and
     * order. A vector written as null comes back empty, and Dates come back as new Date objects.
     */
    private static Vector readValueVector(ObjectInput in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        Vector vc = new Vector(size);
        for(int i=0; i<size; i++) {
            int b = in.readByte();
            switch(b) {
                case 0: {
                    vc.add(null);
                }break;
                case 1: {
                    vc.add(in.readUTF());
                }break;
                case 2: {
                    vc.add(in.readDouble());
                }break;
                case 3: {
                    vc.add(new Date(in.readLong()));
                }break;
                case 4: {
                    Vector v = readValueVector(in);
                    vc.add(v);
                }break;
                case 5: {
                    Object val = in.readObject();
                    vc.add(val);
                }break;
            }
        }
        return vc;
    }

    
    // =======================================================================
    // Wrapped class
    // =======================================================================

    public AbstractDominoViewEntry(){
    }
    /**
     * With Java dates on, date columns are read as java.util.Date, which the serializer stores
     * with tag 3 and javaToNotesValues turns back into DateTime.
     */
    protected AbstractDominoViewEntry(ViewEntry _wrappedObject) throws NotesException {
        this._wrappedObject = _wrappedObject;
        _wrappedObject.setPreferJavaDates(true);
        
        // Store the column values
        if(_wrappedObject.isValid()) {
            javaColumnValues = _wrappedObject.getColumnValues();
        }else{
            try {
                javaColumnValues = _wrappedObject.getColumnValues();
            }catch(NotesException e) {
                Vector v = new Vector(1);
                javaColumnValues = v;
                
                // Log the error but don't fail
                if(DominoLogger.CORE.isWarnEnabled()) {
                    DominoLogger.CORE.warnp(this, "AbstractDominoViewEntry", e, ResourceHandler.getLoggingString("warn.AbstractDominoViewEntry.ProblemReadingViewEntry"),null);
                }
            }
        }
    }

    /**
     * An entry reached through a ViewNavigator has the navigator as its parent, so the view comes
     * from it; any other parent is cast to View. Returns null when there is no wrapped entry.
     */
    protected View getView() throws NotesException {
        if(_wrappedObject!=null) {
            Object parent = _wrappedObject.getParent();
            if(parent instanceof ViewNavigator) {
                return ((ViewNavigator)parent).getParentView();
            }else{
                return (View)parent;
            }
        }
        return null;
    }
    protected Database getDatabase() throws NotesException {
        return getView().getParent();
    }
    /**
     * Builds "server!!path" for a database on a server, for example "Srv/Org!!apps/db.nsf", or
     * just the relative path when getServer returns an empty name.
     */
    public String getDatabaseName() throws NotesException {
    	Database db = getDatabase();
    	String databaseName = PlatformUtil.getRelativeFilePath(db);
    	if(StringUtil.isNotEmpty(db.getServer())){
    		return db.getServer() + "!!" + databaseName;
    	}
        return databaseName;
    }

    protected ViewEntry getViewEntry() {
        return _wrappedObject;
    }
    
    /**
     * Drops both forms of the column values, recycling the converted Notes values; recycle errors
     * are ignored.
     */
    public void clearValues() {
        if(notesColumnValues!=null) {
            try{
                DominoUtils.recycle(notesColumnValues);
            }catch(NotesException e){}
            notesColumnValues = null;
        }
        javaColumnValues = null;
    }
    
    /**
     * Releases only the converted Notes values; javaColumnValues stays, so getColumnValues can
     * build them again.
     */
    public void clearTransientValues() {
        if(notesColumnValues!=null) {
            try{
                DominoUtils.recycle(notesColumnValues);
            }catch(NotesException e){}
            notesColumnValues = null;
        }
    }
    
    @Override
    public int getChildCount() throws NotesException {
        return _wrappedObject.getChildCount();
    }

    @Override
    public int getColumnIndentLevel() throws NotesException {
        return _wrappedObject.getColumnIndentLevel();
    }

    /**
     * Builds the converted values from javaColumnValues on the first call, or after they were
     * cleared; returns null when there are no Java values.
     */
    @Override
    public Vector getColumnValues() throws NotesException {
        if(notesColumnValues==null) {
            javaToNotesValues();
        }
        return notesColumnValues;
    }
    /**
     * Needs a current Notes context, whose session creates the DateTime objects. Top-level Dates
     * are converted, and a failure there propagates. Dates inside a multi-value column are
     * converted in a copy of that vector, so javaColumnValues never holds DateTime objects, and a
     * failed conversion there leaves the Date in place. All other values are passed on unchanged.
     */
    private void javaToNotesValues() throws NotesException {
        if(javaColumnValues!=null) {
            Session session = NotesContext.getCurrent().getCurrentSession();
            int length = javaColumnValues.size();
            notesColumnValues = new Vector(length);
            for(int i=0; i<length; i++) {
                Object o = javaColumnValues.get(i);
                if(o instanceof Date) {
                    notesColumnValues.add(session.createDateTime((Date)o));
                }else{
                    if(o instanceof Vector) {
                        Vector v = new Vector((Vector)o);
                        int vl = v.size();
                        for(int j=0; j<vl; j++) {
                            Object o2 = v.get(j);
                            if(o2 instanceof Date) {
                                try {
                                    // Convert the dates of multi-value columns as well
                                    v.set(j, session.createDateTime((Date)o2));
                                }catch(NotesException e){}
                            }
                        }
                        notesColumnValues.add(v);
                    }else{
                        notesColumnValues.add(o);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the stored vector itself, which callers share with this entry.
     */
    public Vector getJavaColumnValues() throws NotesException {
        return javaColumnValues;
    }

    @Override
    public int getDescendantCount() throws NotesException {
        return _wrappedObject.getDescendantCount();
    }

    @Override
    public Document getDocument() throws NotesException {
        return _wrappedObject.getDocument();
    }

    @Override
    public int getFTSearchScore() throws NotesException {
        return _wrappedObject.getFTSearchScore();
    }

    @Override
    public int getIndentLevel() throws NotesException {
        return _wrappedObject.getIndentLevel();
    }

    @Override
    public String getNoteID() throws NotesException {
        return _wrappedObject.getNoteID();
    }

    @Override
    public Object getParent() throws NotesException {
        return _wrappedObject.getParent();
    }

    @Override
    public String getPosition(char separator) throws NotesException {
        return _wrappedObject.getPosition(separator);
    }

    @Override
    public boolean getRead() throws NotesException {
        return _wrappedObject.getRead();
    }

    @Override
    public boolean getRead(String name) throws NotesException {
        return _wrappedObject.getRead(name);
    }

    @Override
    public int getSiblingCount() throws NotesException {
        return _wrappedObject.getSiblingCount();
    }

    @Override
    public String getUniversalID() throws NotesException {
        return _wrappedObject.getUniversalID();
    }

    @Override
    public boolean isCategory() throws NotesException {
        return _wrappedObject.isCategory();
    }

    @Override
    public boolean isConflict() throws NotesException {
        return _wrappedObject.isConflict();
    }

    @Override
    public boolean isDocument() throws NotesException {
        return _wrappedObject.isDocument();
    }

    @Override
    public boolean isTotal() throws NotesException {
        return _wrappedObject.isTotal();
    }

    @Override
    public boolean isPreferJavaDates() throws NotesException {
        return _wrappedObject.isPreferJavaDates();
    }

    @Override
    public void setPreferJavaDates(boolean javaDate) throws NotesException {
        _wrappedObject.setPreferJavaDates(javaDate);
    }

    @Override
    public boolean isValid() throws NotesException {
        return _wrappedObject.isValid();
    }

    /**
     * Recycles the wrapped entry and the converted values but keeps javaColumnValues, so column
     * data stays readable while the delegating methods no longer work.
     */
    @Override
    public void recycle() throws NotesException {
        if(_wrappedObject!=null) {
            _wrappedObject.recycle();
            _wrappedObject = null;
        }
        if(notesColumnValues!=null) {
            DominoUtils.recycle(notesColumnValues);
            notesColumnValues = null;
        }
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        if(_wrappedObject!=null) {
            _wrappedObject.recycle(objects);
            _wrappedObject = null;
        }
        if(notesColumnValues!=null) {
            DominoUtils.recycle(notesColumnValues);
            notesColumnValues = null;
        }
    }

    @Override
    public int getNoteIDAsInt() throws NotesException {
        return _wrappedObject.getNoteIDAsInt();
    }

    public abstract Object getColumnValue(String columnName);
    
    /**
     * Get a url to open the document, either read-only or for editing.
     * 
     * @param pageName the name of the page, either $$OpenDominoDocument, or the name of an XSP page.
     * (The pageName may be a context-relative path ("/page.xsp"), and optionally
     * can include a query string ("page.xsp?viewid=2&mobile=1"))
     * @param readOnly is the document to be opened in read-only mode
     * @return the url to open the document
     */
    public String getOpenPageURL(String pageName, boolean readOnly) {
        try {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            StringBuilder buff = new StringBuilder();
            
            // Note: The pageName can contains a query string at this point,
            // we'll have to extract it and process it manually

            // Calc the extra query string if present
            String qs = null;
            // A query string after '?' is split off and appended after the generated parameters.
            // For example, "/page.xsp?viewid=2" with readOnly true, on database "Srv!!db.nsf",
            // gives <action URL of
            // /page.xsp>?databaseName=Srv!!db.nsf&documentId=<UNID>&action=openDocument&viewid=2.
            if(StringUtil.isNotEmpty(pageName)) {
                int qsPos = pageName.indexOf('?');
                if(qsPos>=0) {
                    qs = pageName.substring(qsPos+1);
                    pageName = pageName.substring(0, qsPos);
                }
            }

            // If none set, use the internal page for opening Domino docs
            if(StringUtil.isEmpty(pageName)) {
                // An empty name, including one that was only a query string such as "?x=1", falls
                // back to the built-in page, and the query string is still kept.
                pageName = "/$$OpenDominoDocument.xsp";
            }

            // Update the page name if it needs context-relative path expansion
            if(pageName.startsWith("/")) {
                // Only names starting with "/" go through the ViewHandler to get the
                // context-relative action URL; other names are used as given.
                ViewHandler viewHandler = facesContext.getApplication().getViewHandler();
                pageName = viewHandler.getActionURL(facesContext, pageName);
            }

            // Build the links
            //  <page>?databaseName=<dbName>&documentId=<docUNID>&action=<openDocument|editDocument>
            String databaseName = getDatabaseName();
            // The database name and the other parameter values are appended without URL encoding.
            buff.append(pageName).append('?');
            if(StringUtil.isNotEmpty(databaseName)) {
                buff.append("databaseName").append('=').append(databaseName).append('&');
            }
            buff.append("documentId").append('=').append(getUniversalID()).append('&');
            buff.append("action").append('=').append(getTarget(readOnly));
            
            // Add the query string if present
            if(qs!=null) {
                buff.append('&');
                buff.append(qs);
            }
            return buff.toString();
        } catch(NotesException ex) {
            throw new FacesExceptionEx(ex);
        }
    }
    /**
     * Maps the readOnly flag to the action parameter value, which subclasses can override.
     */
    protected String getTarget(boolean readOnly) {
        return readOnly ? "openDocument" : "editDocument";
    }

    // =======================================================================
    // Properties
    // =======================================================================

    public String toString() {
        // Returns an empty string when there are no column values or reading them fails.
        try {
            if(getJavaColumnValues()==null) {
                return "";
            }
            return getJavaColumnValues().toString();
        } catch (NotesException e) {
            return "";
        }
    }
    
    /**
     * Positions use '.' between levels, for example "2.1" for the first child of the second
     * top-level entry.
     */
    public String getNavigatorPosition() throws NotesException {
        return getPosition('.');
    }
    public String getPosition() throws NotesException {
        return getPosition('.');
    }
    
    /**
     * The selection and expansion methods do nothing at this level: getters return false and
     * setters change nothing.
     */
    public boolean isSelected() {
        // Not available at this level
        return false;
    }
    public void setSelected(boolean selected) {
        // Not available at this level
    }
    public boolean isExpanded() {
        // Not available at this level
        return false;
    }
    public void setExpanded(boolean expanded) {
        // Not available at this level
    }
    public void toggleExpanded() {
        // Not available at this level
    }
    
    /**
     * Responses are counted as the entry's direct children, and the response level is the column
     * indent level.
     */
    public int getResponseCount() throws NotesException {
        return getChildCount();
    }
    public int getResponseLevel() throws NotesException {
        return getColumnIndentLevel();
    }
    /**
     * Uses the note ID as the identifier, or null if reading it throws.
     */
    public String getId() {
        // return the note ID
        try {
            return getNoteID();
        } catch (NotesException e) {
            return null;
        }
    }
}
