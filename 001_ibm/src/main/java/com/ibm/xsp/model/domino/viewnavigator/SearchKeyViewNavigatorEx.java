package com.ibm.xsp.model.domino.viewnavigator;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.io.StreamUtil;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntryCollection;

/**
 * Navigator over entries found by key lookup, with optional resorting. Date keys are copied so
 * that they can be rebuilt after deserialization.
 */
public class SearchKeyViewNavigatorEx extends AbstractViewCollectionNavigator {

    private static final long serialVersionUID = 1L;
    
    private Object          keys;
    private boolean         exact;
    protected String        sortColumn;
    protected int           sortOrder;
    private ArrayList<Object> keysBackup;

    public SearchKeyViewNavigatorEx(boolean unreadMarks, Object keys, boolean exact, String sortColumn, int sortOrder) {
        super(unreadMarks);
        this.keys = keys;
        this.exact = exact;
        this.sortColumn = sortColumn;
        this.sortOrder = sortOrder;
        backupKeys();
    }
    
    @Override
    public String getSortColumn() {
        return sortColumn; 
    }

    @Override
    public void setSortColumn(String column) {
        sortColumn = column;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(int order) {
        sortOrder = order;
    }

    @Override
    protected ViewEntryCollection createCollection(View view) throws NotesException {
        // Resort the view when necessary
        if(StringUtil.isNotEmpty(getSortColumn())) {
            boolean ascending = false;
            // Order 0 or 1 sorts ascending; any other value sorts descending.
            if(getSortOrder()==0 || getSortOrder()==1) {
                ascending = true;
            }
            try {
                view.resortView(getSortColumn(), ascending);
            } catch(NotesException e) {
                // Error 4766 means the column cannot be resorted: it is logged and the view's own
                // order is used; any other error is thrown.
                if(e.id==4766) { // No resort on that column
                    if(DominoLogger.VIEW.isWarnEnabled()) {
                        DominoLogger.VIEW.warnp(this,"createNavigator",e.text,new Object[0]); // $NLS-ViewContentState.Failedtochangetheviewsortingon"0"-1$  
                    }
                } else {
                    throw e;
                }
            }
        }
        
        // Compute the entries
        final ViewEntryCollection col;
        if(keys!=null) {
            if(keys instanceof Vector) {
                
                // Convert the dates into Notes Dates
                Vector newKeys = new Vector((Vector)keys);
                for(int i=0; i<newKeys.size(); i++) {
                    Object o = newKeys.get(i);
                    if(o instanceof Date) {
                        DateTime notesDate = view.getParent().getParent().createDateTime((Date)o);
                        newKeys.remove(i);
                        newKeys.add(i,notesDate);
                    } else if(o instanceof DateRange) {
                        // re-create invalid date range dates during re-view
                        // this only has an effect if this method was called as part of a view
                        // setup during model restore and not for dates computed during view setup
                        DateRange dr = (DateRange)o;
                        if( !isValid(dr) ) {
                            // A backup entry is used only when the sizes match, so index i refers
                            // to the same key in both lists.
                            if( keysBackup!=null && 
                                    newKeys.size()==keysBackup.size() &&
                                        keysBackup.get(i) instanceof DateRangeBackup ) {
                                newKeys.remove(i);
                                newKeys.add(i, ((DateRangeBackup)keysBackup.get(i)).getDateRange());
                            }
                        }
                    } else if(o instanceof DateTime) {
                        // re-create invalid Date/Time dates during re-view
                        // this only has an effect if this method was called as part of a view
                        // setup during model restore and not for dates computed during view setup
                        DateTime dt = (DateTime)o;
                        if( !isValid(dt) ) {
                            if( keysBackup!=null && 
                                    newKeys.size()==keysBackup.size() &&
                                        keysBackup.get(i) instanceof DateTimeBackup ) {
                                newKeys.remove(i);
                                newKeys.add(i, ((DateTimeBackup)keysBackup.get(i)).getDateTime());
                            }
                        }
                    }
                }
                col = view.getAllEntriesByKey(newKeys, exact);
            } else if(keys instanceof Date) {
                // Convert the date into a Notes DateTime
                DateTime notesDate = view.getParent().getParent().createDateTime((Date)keys);
                col = view.getAllEntriesByKey(notesDate, exact);
            } else {
                // re-create DateRange or DateTime objects that have been marked
                // as invalid after deserialization
                // this only has an effect if this method was called as part of a view
                // setup during model restore and not for dates computed during view setup
                if (    keys instanceof DateTime && 
                        keysBackup != null && keysBackup.size() == 1) {
                    
                    // A stale DateTime is replaced by one rebuilt from its backup; if there is no
                    // backup, the original is passed on as it is.
                    Object dt = keys;
                    if( !isValid(dt) ) {
                        if(keysBackup.get(0) instanceof DateTimeBackup) {
                            dt = ((DateTimeBackup)keysBackup.get(0)).getDateTime();
                        }
                    }
                    
                    col = view.getAllEntriesByKey((DateTime)dt, exact);
                } else {
                    if (    keys instanceof DateRange && 
                        keysBackup != null && keysBackup.size() == 1) {
                        
                        Object dr = keys;
                        if( !isValid(dr) ) {
                            if(keysBackup.get(0) instanceof DateRangeBackup) {
                                dr = ((DateRangeBackup)keysBackup.get(0)).getDateRange();
                            }
                        }
                        col = view.getAllEntriesByKey((DateRange)dr, exact);
                    } else {
                        col = view.getAllEntriesByKey(keys, exact);
                    }
                }
            }
            // The count is only updated for keyed lookups; getAllEntries leaves it alone.
            updateCount(col.getCount());
        } else {
            col = view.getAllEntries();
        }
        return col;
    }
    
  //
  // Date/time and date range keys are kept as Java Date values (or as text) so
  // that they can be re-created in the current session after deserialization.
  // 
  // cover a single date/time or date range value as well as date/time and date range
  // key values within a Vector
    private static class DateTimeBackup {
        Date date;
        
        DateTimeBackup( DateTime dt) {
            // keep dates
            if( null != dt) {
                try {
                    this.date = dt.toJavaDate();
                } catch (NotesException e) { /* add no date */ }
            }
        }
        
        DateTime getDateTime () {
            if( null != this.date) {
                try {
                    // The value is rebuilt in the current thread's session, because the Notes
                    // objects from the earlier request are no longer usable.
                    return NotesContext.getCurrent().getCurrentSession().createDateTime( this.date);
                } catch (NotesException e) { /* return null */ }
            }
            return null;
        }
    }
    
    private static class DateRangeBackup {
        Date startDate;
        Date endDate;
        String dateRangeText;
        
        DateRangeBackup( DateRange dr) {
            // keep dates
            if( null != dr) {
                try {
                    DateTime start = dr.getStartDateTime();
                    DateTime end = dr.getEndDateTime();
                    // Only a fully bounded range is kept as two dates; otherwise its text is kept
                    // and parsed again on restore.
                    if( null != start && null != end) {
                        this.startDate = start.toJavaDate();
                        this.endDate = end.toJavaDate();
                    } else {
                        // keep the DateRange as text
                        this.dateRangeText = dr.getText();
                    }
                    
                } catch (NotesException e) { /* add no date */ }
            }
        }
        
        DateRange getDateRange () {
            if( null != this.startDate && null != this.endDate) {
                try {
                    return NotesContext.getCurrent().getCurrentSession().createDateRange( this.startDate, this.endDate);
                } catch (NotesException e) { /* return null */ }
            } else if ( StringUtil.isNotEmpty( this.dateRangeText ) ) {
                try {
                    // recreate the date range from its text value
                    DateRange dr = NotesContext.getCurrent().getCurrentSession().createDateRange();
                    dr.setText(this.dateRangeText);
                    return dr;
                } catch (NotesException e) { /* return null */ }
            }
            return null;
        }
    }
    
    /**
     * A Notes date whose backing object is gone either fails or gives empty text on toString, and
     * either case counts as invalid.
     */
    private boolean isValid(Object dateObject) {
        boolean valid = false;
        if( null != dateObject && 
                ( dateObject instanceof DateRange || dateObject instanceof DateTime) ) {
            try {
                String textValue = dateObject.toString();
                valid = StringUtil.isNotEmpty(textValue);
            } catch(Exception ex) {
                // swallow all Exceptions
            } catch(Throwable th) {
                // swallow all errors
            }
        }
        return valid;
    }

    /**
     * Backups are made only when there is a date key. For a Vector, every element is copied so
     * that indices line up, and non-date keys are stored as they are.
     */
    private boolean backupKeys() {
        boolean required = false;
        
        if( null != this.keys ) {
            // value holders
            if( this.keys instanceof Vector) {
                Vector<?> v = (Vector<?>) this.keys;
                if( 0 < v.size() ) {
                    int c = v.size();

                    // need to handle keys if at least one is a date
                    for (int i=0;i<c;i++) {
                        Object o =  v.get(i);
                        if( o instanceof DateRange ||
                                 o instanceof DateTime) {
                            required = true;
                            break;
                        }
                    }
                    
                    if( required ) {
                        this.keysBackup = new ArrayList<Object>(c);
                        for (int i=0;i<c;i++) {
                            Object o =  v.get(i);
                            if( o instanceof DateRange ) {
                                 this.keysBackup.add( new DateRangeBackup( (DateRange)o) );
                            } else if ( o instanceof DateTime) {
                                this.keysBackup.add( new DateTimeBackup( (DateTime)o) );
                            } else {
                                this.keysBackup.add(o);
                            }
                        }
                    }
    
                }
            } else if (this.keys instanceof DateTime ||
                        this.keys instanceof DateRange ) {
                required = true;
                this.keysBackup = new ArrayList<Object>(1);
                if( this.keys instanceof DateTime ) {
                    this.keysBackup.add( new DateTimeBackup( (DateTime)this.keys) );
                } else {
                    this.keysBackup.add( new DateRangeBackup( (DateRange)this.keys) );
                }
            }
            
            
        }
        return required;
    }
    
    /**
     * keysBackup is not written out, so keys are rebuilt on read while the backups stay null.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        FacesContextEx context = FacesContextEx.getCurrentInstance();
        oos.writeObject( FacesUtil.objectToSerializable(context, keys));
        oos.writeBoolean(exact);
        StreamUtil.writeUTF(oos, sortColumn);
        oos.writeInt(sortOrder);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        FacesContextEx context = FacesContextEx.getCurrentInstance();
        keys = FacesUtil.objectFromSerializable(context, in.readObject());
        exact = in.readBoolean();
        sortColumn = StreamUtil.readUTF(in);
        sortOrder = in.readInt();
    }
}
