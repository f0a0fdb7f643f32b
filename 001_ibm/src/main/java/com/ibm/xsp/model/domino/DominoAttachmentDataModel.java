/*
 * Exposes the attachments in one rich text field of a Domino document as a JSF list data model.
 * Both constructors get the list from the static helpers before calling the superclass. The
 * helpers start from either a rich text item or a document and field name, and turn a
 * NotesException into a FacesExceptionEx.
 */
package com.ibm.xsp.model.domino;

import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.model.domino.wrapped.DominoDocument;
import com.ibm.xsp.model.domino.wrapped.DominoRichTextItem;

import java.util.Collections;
import java.util.List;

import javax.faces.model.ListDataModel;

import lotus.domino.NotesException;

public class DominoAttachmentDataModel extends ListDataModel {

    public DominoAttachmentDataModel( DominoRichTextItem item ) {
        super(getAttachments(item));
    }    

    public DominoAttachmentDataModel( DominoDocument doc, String field ) {
    	super(getAttachments(doc, field));
    }
    
    public static final List<?> getAttachments( DominoRichTextItem item ) {
        try {
            DominoDocument doc = item.getParent();
            // The instanceof test is also false when the item has no parent document, so a null
            // parent yields the shared empty list rather than an error.
            if(doc instanceof DominoDocument) {
                return doc.getAttachmentList(item.getName());
            }
        } catch(NotesException ne) {
            throw new FacesExceptionEx(ne);
        }
        return Collections.EMPTY_LIST;
    }
    public static final List<?> getAttachments( DominoDocument doc, String field ) {
        try {
            // A null document fails this test too, so it produces the empty list instead of a
            // NullPointerException.
            if(doc instanceof DominoDocument) {
            	return doc.getAttachmentList(field);
            }
        } catch(NotesException ne) {
            throw new FacesExceptionEx(ne);
        }
        return Collections.EMPTY_LIST;
    }
}
