/*
 * Maps JSF property expressions onto the items of a backend document, by item name only. Reads go
 * through getValue, writes replace the item, and getType derives the type from the value read.
 * Every index-based operation throws PropertyNotFoundException, and NotesException is rethrown
 * wrapped in EvaluationException.
 */
package com.ibm.xsp.model.domino;

import java.util.Vector;

import javax.faces.el.EvaluationException;
import javax.faces.el.PropertyNotFoundException;
import javax.faces.el.PropertyResolver;

import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * Resolves #{doc.field} on a backend document: the value of the item of that name, a single value
 * for a one-value item, the list of values otherwise, null for a missing or empty item.
 */
public class DominoDocumentPropertyResolver extends PropertyResolver {

    /**
     * Holds no state, so one instance serves every caller.
     */
    public static final DominoDocumentPropertyResolver instance = new DominoDocumentPropertyResolver();

    /**
     * Any non-null property is named by its toString, so a numeric key 3 reads item "3".
     */
    private static String getName(Object property) {
        if(property==null) {
            throw new PropertyNotFoundException();
        }
        return property.toString();
    }

    public Object getValue(Object base, Object property) throws EvaluationException, PropertyNotFoundException {
        try {
            Document doc = (Document)base;
            String name = getName(property);
            if(!doc.hasItem(name)) {
                return null;
            }
            Vector<?> v = doc.getItemValue(name);
            if(v==null || v.isEmpty()) {
                return null;
            }
            // For example, values ["a"] give "a", while ["a", "b"] give the vector itself.
            return v.size()==1 ? v.get(0) : v;
        } catch(NotesException ex) {
            throw new EvaluationException(ex);
        }
    }

    public Object getValue(Object base, int index) throws EvaluationException, PropertyNotFoundException {
        throw new PropertyNotFoundException(Integer.toString(index));
    }

    public void setValue(Object base, Object property, Object value) throws EvaluationException, PropertyNotFoundException {
        try {
            Document doc = (Document)base;
            // Writes change only the in-memory document; nothing here saves it.
            doc.replaceItemValue(getName(property), value);
        } catch(NotesException ex) {
            throw new EvaluationException(ex);
        }
    }

    public void setValue(Object base, int index, Object value) throws EvaluationException, PropertyNotFoundException {
        throw new PropertyNotFoundException(Integer.toString(index));
    }

    public boolean isReadOnly(Object base, Object property) throws EvaluationException, PropertyNotFoundException {
        // Every named property is reported writable, even when the document lacks that item.
        return false;
    }

    public boolean isReadOnly(Object base, int index) throws EvaluationException, PropertyNotFoundException {
        throw new PropertyNotFoundException(Integer.toString(index));
    }

    public Class getType(Object base, Object property) throws EvaluationException, PropertyNotFoundException {
        // Reads the item to find its type: a missing or empty item gives Object.class, and a
        // multi-value item gives the vector's class.
        Object value = getValue(base, property);
        return value!=null ? value.getClass() : Object.class;
    }

    public Class getType(Object base, int index) throws EvaluationException, PropertyNotFoundException {
        throw new PropertyNotFoundException(Integer.toString(index));
    }
}
