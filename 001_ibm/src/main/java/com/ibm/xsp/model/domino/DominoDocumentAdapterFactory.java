/*
 * Builds a DominoDocumentAdapter from the object an action is bound to by reducing it to a
 * document identifier. Rich text items and maps of document to field name are first narrowed to
 * their parent DominoDocument, so they fall through to the document branch below. Documents and
 * view entries supply their note ID, and document data sources supply their document ID. Anything
 * else returns null.
 */
package com.ibm.xsp.model.domino;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.actions.document.DocumentAdapter;
import com.ibm.xsp.actions.document.DocumentAdapterFactory;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.domino.wrapped.DominoDocument;
import com.ibm.xsp.model.domino.wrapped.DominoRichTextItem;
import com.ibm.xsp.model.domino.wrapped.DominoViewEntry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.faces.context.FacesContext;

public class DominoDocumentAdapterFactory implements DocumentAdapterFactory {
	public DocumentAdapter createDocumentAdapter(FacesContext context, Object document) {
        if(document instanceof DominoRichTextItem) {
            document = ((DominoRichTextItem)document).getParent();
        }
		// Only a HashMap matches here; other Map types fall through and end in a null result.
		if(document instanceof HashMap) {
			// Map of document to field name; the parent of the last entry's rich text item is used
			DominoRichTextItem item = null;
			Map<Object,String> map = (Map<Object,String>)document;
			Set<Object> keys = map.keySet();
            Iterator<?> iterator = keys.iterator();    	        
            
            // item is only assigned inside this loop, so it stays null for an empty map.
            while(iterator.hasNext()){
            	DominoDocument doc= (DominoDocument)iterator.next();
            	String field = map.get(doc);
            	item = doc.getRichTextItem(field);
            }
            document = (item != null) ? item.getParent() : null;
		}
        if(document instanceof DominoDocument) {
            // Any exception from reading the note ID is wrapped in a FacesExceptionEx with a
            // localized summary formatted with the document.
            try {
                return new DominoDocumentAdapter( ((DominoDocument)document).getNoteID() );
            } catch (Exception tdbe){
                String summary = ResourceHandler.getString("DocDBUtils.Unabletogetdocumentid0" ); //$NON-NLS-1$
                summary = StringUtil.format( summary, document );
                throw new FacesExceptionEx( summary, tdbe );
            }
        }
        if(document instanceof DominoViewEntry) {
            return new DominoDocumentAdapter(((DominoViewEntry)document).getNoteID());
        }
        if(document instanceof DominoDocumentData) {
            return new DominoDocumentAdapter(((DominoDocumentData)document).getDocumentId());
        }
        return null;
    }
}
