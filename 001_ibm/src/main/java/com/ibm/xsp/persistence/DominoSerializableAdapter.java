/*
 * Converts Domino DateTime and DateRange values into serializable holders of java.util.Date values
 * or range text, and turns those holders back into Domino objects. objectToSerializable wraps a
 * value in one of two private holder classes. objectFromSerializable builds a new Domino object
 * from a holder through the session of the current NotesContext, so restoring needs a Notes
 * context on the calling thread. A NotesException during conversion yields a null result rather
 * than an exception.
 */
package com.ibm.xsp.persistence;

import com.ibm.designer.runtime.domino.bootstrap.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.NotesContext;

import java.io.Serializable;
import java.util.Date;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

import lotus.domino.DateRange;
import lotus.domino.DateTime;
import lotus.domino.NotesException;

/*
 * Adaptater used to convert native Domino objects to a serializable form
 */
public class DominoSerializableAdapter implements ISerializableAdapter {

    public DominoSerializableAdapter() {
        
    }
    
    @Override
    public boolean canSerializeObject(Object value) {
        // True only for DateTime or DateRange, the same two types objectToSerializable handles; it
        // returns null for any other value.
        if (!(value instanceof DateTime) && !(value instanceof DateRange)) {
            return false;
        }
        return true;
    }

    @Override
    public Object objectToSerializable(FacesContext context, Object value) {
        if (value instanceof DateTime) {
            return new DateTimeSerializable((DateTime)value);
        } else if (value instanceof DateRange) {
            return new DateRangeSerializable((DateRange)value);
        }
        return null;
    }

    @Override
    public Object objectFromSerializable(FacesContext context, UIComponent component, Object value) {
        // The holder classes are private, so only values produced by objectToSerializable are
        // recognized; anything else gives null.
        if (value instanceof DateTimeSerializable) {
            return ((DateTimeSerializable)value).getDateTime();
        } else if(value instanceof DateRangeSerializable) {
            return ((DateRangeSerializable)value).getDateRange();
        }
        return null;
    }
    
    private static class DateTimeSerializable implements Serializable {
        
        /**
         * Stays null when the source is null or toJavaDate fails, and getDateTime then returns
         * null.
         */
        Date date;
        
        DateTimeSerializable(DateTime dt) {
            if (dt != null) {
                try {
                    date = dt.toJavaDate();
                } catch (NotesException e) {
                }
            }
        }
        
        DateTime getDateTime() {
            if (date != null) {
                try {
                    // Creates a new DateTime in the current session instead of keeping the
                    // original Domino object.
                    return NotesContext.getCurrent().getCurrentSession().createDateTime(date);
                } catch (NotesException e) {
                    return null;
                }
            }
            return null;
        }        
    }

    private static class DateRangeSerializable implements Serializable {
        
        Date start;
        Date end;
        String text;
        
        DateRangeSerializable(DateRange dr) {
            if (dr != null) {
                try {
                    DateTime dt = dr.getStartDateTime();
                    DateTime dt1 = dr.getEndDateTime();
                    // A range with both ends is kept as two Dates; if either end is null, only the
                    // range text is stored.
                    if (dt != null && dt1 != null) {
                        start = dt.toJavaDate();
                        end = dt1.toJavaDate();
                    } else {
                        text = dr.getText();
                    }
                } catch (NotesException e) {
                }
            }
        }
        
        DateRange getDateRange() {
            if (start!=null && end!=null) {
                try {
                    return NotesContext.getCurrent().getCurrentSession().createDateRange(start, end);
                } catch (NotesException e) {
                    return null;
                }
            }
            // Falls back to the stored text, set on an empty range created in the current session;
            // with neither form captured the result is null.
            if (StringUtil.isNotEmpty(text)) {
                try {
                    DateRange rng = NotesContext.getCurrent().getCurrentSession().createDateRange();
                    rng.setText(text);
                    return rng;
                } catch (NotesException e) {
                    return null;
                }
            }
            return null;
        }        
    }
    
}
