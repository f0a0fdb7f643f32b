/*
 * Picks a JSF data model for a value by its runtime type. View data, view entry collections and
 * document collections each get their matching model, while a file download value is unwrapped and
 * turned into an attachment model. Any other input yields null, and so does a file download value
 * holding neither a rich text item nor a map.
 */
package com.ibm.xsp.model.domino;

import com.ibm.xsp.model.DataModelFactory;
import com.ibm.xsp.model.FileDownloadValue;
import com.ibm.xsp.model.domino.wrapped.DominoDocument;
import com.ibm.xsp.model.domino.wrapped.DominoRichTextItem;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.faces.model.DataModel;

import lotus.domino.DocumentCollection;
import lotus.domino.ViewEntryCollection;

public class DominoDataModelFactory implements DataModelFactory {

    public javax.faces.model.DataModel createDataModel(Object data) {
    	Object o = null;
    	if(data instanceof DominoViewData) {
    		 o= new DominoViewDataModel((DominoViewData)data);
    	} else if(data instanceof FileDownloadValue) {
    		Object fdValue = ((FileDownloadValue)data).getValue();
    		if (fdValue instanceof DominoRichTextItem){
    			o = new DominoAttachmentDataModel((DominoRichTextItem)fdValue);
    		}
			// Each map key must be a DominoDocument or the cast throws ClassCastException. An
			// empty map skips the loop and returns the value o already had, which is null unless
			// the value was also a rich text item.
			if(fdValue instanceof Map) {
				// Map of document to field name; the model is built from the last entry
				Map<Object,String> map = (Map<Object,String>)fdValue;
				Set<Object> keys = map.keySet();
	            Iterator<?> iterator = keys.iterator();    	        
	            
	            while(iterator.hasNext()){
	            	DominoDocument doc= (DominoDocument)iterator.next();
	            	String field = map.get(doc);
	            	o = new DominoAttachmentDataModel(doc,field);
	            }
	        	return (DataModel)o;
			}
        } else if(data instanceof ViewEntryCollection) {
        	o = new DominoViewEntryCollectionDataModel((ViewEntryCollection)data);
        } else if(data instanceof DocumentCollection) {
        	o = new DominoDocumentCollectionDataModel((DocumentCollection)data);
        }
		return (DataModel)o;
    }
}
