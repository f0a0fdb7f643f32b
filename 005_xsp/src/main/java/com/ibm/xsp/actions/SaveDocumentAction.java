/*
 * Saves the action's current document. It goes through the document's DataSource when
 * getDocumentDataSource finds one, and through the DocumentAdapter otherwise. Both paths run
 * inside one try block, so any exception becomes an EvaluationExceptionEx that carries the
 * localized save error and the original cause.
 */
package com.ibm.xsp.actions;

import com.ibm.xsp.actions.document.DocumentAdapter;
import com.ibm.xsp.exception.EvaluationExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.model.DataSource;

import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;

/**
 * Action that saves the current document.
 */
public class SaveDocumentAction extends AbstractDocumentAction {
	
	//////////////////////////////////////////////////////////////////////////
	// Method binding function
	//////////////////////////////////////////////////////////////////////////

	public Class getType(FacesContext context) throws MethodNotFoundException {
    	return void.class;
	}

	public Object invoke(FacesContext context, Object params[]) throws EvaluationException, MethodNotFoundException {
    	try {
    		// Save through the document data source when there is one
			DataSource ds = getDocumentDataSource(context);
			if(ds!=null) {
				ds.save(context,false);
				
			// Default implementation
			}else {
				DocumentAdapter documentAdapter = getDocumentAdapter(context);
				// Fallback when no data source is found: the adapter saves the document object
				// that getDocument resolves for this context.
				documentAdapter.save(context,getDocument(context));
			}
			return null;
    	} catch(Exception e) {
    		throw new EvaluationExceptionEx(ResourceHandler.getString("SaveDocumentAction.Errorwhilesavingdocument"), e, this); //$NON-NLS-1$
    	}
	}
}
