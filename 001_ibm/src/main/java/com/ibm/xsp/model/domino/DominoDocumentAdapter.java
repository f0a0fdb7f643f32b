/*
 * Carries out generic document actions against Domino documents, turning Domino failures into
 * JSF-level exceptions. Each instance is bound to one document identifier at construction, and the
 * identifier-based calls answer from that stored value. The object-based calls cast the passed
 * document to DominoDocument, or to lotus.domino.Document for the parent ID, and delegate to it.
 * Adding attachments, page parameters and setDocument do nothing.
 */
package com.ibm.xsp.model.domino;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.acl.NoAccessSignal;
import com.ibm.xsp.actions.document.DocumentAdapter;
import com.ibm.xsp.binding.ActionOutcomeUrl;
import com.ibm.xsp.domino.DominoLogger;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.model.FileRowData;
import com.ibm.xsp.model.domino.wrapped.DominoDocument;
import com.ibm.xsp.model.domino.wrapped.DominoRichTextItem;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.context.FacesContext;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * Domino specific implementation of document adapter.
 *
 */
public class DominoDocumentAdapter implements DocumentAdapter {

    /**
     * Identifier fixed at construction; getDocumentId and getDocumentPage read it and ignore the
     * identifiers passed to them.
     */
    private String _documentId;

    
    public DominoDocumentAdapter(String documentId) {
        _documentId = documentId;
    }

    public void addAttachment(FacesContext context, Object document, String name, InputStream istream, int length, String description, String type) {
        //TODO add attachment
    }

    public void addOpenPageParameters(FacesContext context, String path, ActionOutcomeUrl url) {
        // No page parameters
    }

    public void delete(FacesContext context, Object document) {
        try {
            ((DominoDocument)document).getDocument().remove(true);
        } catch(NotesException ne) {
            // A failed removal is reported as a NoAccessSignal with a localized message, while the
            // other write methods throw FacesExceptionEx.
            throw new NoAccessSignal(ne, StringUtil.format(ResourceHandler.getString("DominoDocumentAdapter.Cannotdeletedocuments"),new Object[0]));
        }
    }

        
    public String getDocumentId(FacesContext context, String id) {
        // Return constant ID always
        return _documentId;
    }

    /**
     * Opens the current database, looks up the stored document and asks DominoUtils which XPage
     * shows it; the documentId argument is not used. Any exception, not only a NotesException, is
     * rethrown with a message carrying the stored ID and the cause's text.
     */
    public String getDocumentPage(FacesContext context, String documentId) {
        try {
            Database db = DominoUtils.openDatabase();
            Document doc = DominoUtils.getDocumentById(db, _documentId, true);
            return DominoUtils.getXPagesForDocument(doc);
        } catch (Exception e) {
            Object[] errParams = {_documentId, e.getLocalizedMessage()};
            String summary = ResourceHandler.getString("OpenDominoPage.UnabletoopenformforDocumentdocume"); //NOTRANS
            summary = StringUtil.format(summary, errParams);
            throw new FacesExceptionEx(summary ,  e );
        }
    }

    public String getParentId(FacesContext context, Object document) {
        try {
            return ((Document)document).getParentDocumentUNID();
        } catch (NotesException ex) {
            throw new FacesExceptionEx(ex);
        }
    }

    public boolean isEditable(FacesContext context, Object document) {
        return ((DominoDocument)document).isEditable();
    }

    public void modifyField(FacesContext context, Object document, String fieldName, Object newValue) {
        try {
            ((DominoDocument)document).replaceItemValue(fieldName, newValue);
        } catch(NotesException e) {
            throw new FacesExceptionEx(e);
        }
    }

    public void save(FacesContext context, Object document) {
        try {
            ((DominoDocument)document).save();
        } catch (NotesException e) {
            throw new FacesExceptionEx(e);
        }
    }

    public void setDocument(FacesContext context, Object document, Object documentData) {
        
    }
    
    /**
     * The flag is inverted: readOnly true makes the document not editable, and false makes it
     * editable.
     */
    public void setUserReadOnly(FacesContext context, Object document, boolean readOnly) {
        ((DominoDocument)document).setEditable(!readOnly);
    }

	/**
	 * Accepts either a rich text item or a map of document to field name; a map is first resolved
	 * to that field's rich text item. With deleteAll, every attachment in the field is removed.
	 * Otherwise only the named file is removed, and a null or empty fileName removes nothing.
	 * Input of any other type is ignored.
	 */
	public void deleteAttachments(FacesContext context, Object item, String fileName, boolean deleteAll) {
		if(item instanceof Map) {
			// Map of document to field name; the rich text item of the last entry is used
			Map<Object,String> map = (Map<Object,String>)item;
			Set<Object> keys = map.keySet();
            Iterator<?> iterator = keys.iterator();    	        
            
            while(iterator.hasNext()){
            	DominoDocument doc= (DominoDocument)iterator.next();
            	String field = map.get(doc);
            	item = doc.getRichTextItem(field);
            }
		}
		if (item != null && item instanceof DominoRichTextItem){
			DominoRichTextItem dItem = (DominoRichTextItem)item;
			try { 
				String fieldName = dItem.getName();
				DominoDocument doc = dItem.getParent();
				if(deleteAll) {
	                doc.removeAllAttachments(fieldName);
	            } else {
	                if(StringUtil.isNotEmpty(fileName)) {
	                	doc.removeAttachment(fieldName, fileName);
	                }
	            }
			} catch (NotesException ne) {
				throw new FacesExceptionEx(ne);
			}
		}
	}
	
	/**
	 * Returns null when the argument is null or not a DominoDocument, and also when reading the
	 * images fails. The failure is logged, with an empty message, only when document trace
	 * debugging is on.
	 */
	public List<FileRowData> getEmbeddedImageList(Object document, String fieldName){
		try{
			if(document == null || !(document instanceof DominoDocument)) {
            	return null;
            }
            DominoDocument doc = (DominoDocument)document;
            return doc.getEmbeddedImagesList(fieldName);			
		} catch (NotesException e){
			if(DominoLogger.DOCUMENT.isTraceDebugEnabled()) {
            	String debugMsg = "";
				DominoLogger.DOCUMENT.traceDebugp(this, "getEmbeddedImageList", e, debugMsg, new Object[0]);
            }
		}
		return null;
	}
}
