/*
 * Holds one DominoDocument wrapper for a data source and ties its backend object to the request
 * lifecycle. A request listener discards the wrapped backend document when the FacesContext is
 * released. When getDocument later finds the backend document missing, it restores it and installs
 * a new listener that checks the document's validity before rendering. serialize and deserialize
 * surround object writing and reading with the wrapper's own before and after hooks, and report
 * any failure as an IOException with the cause attached.
 */
package com.ibm.xsp.model.domino;

import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.domino.ResourceHandler;
import com.ibm.xsp.event.FacesContextListener;
import com.ibm.xsp.model.AbstractDataContainer;
import com.ibm.xsp.model.DocumentDataContainer;
import com.ibm.xsp.model.domino.wrapped.DominoDocument;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.faces.context.FacesContext;

public class DominoDocumentDataContainer extends AbstractDataContainer implements DocumentDataContainer {
    
    private DominoDocument _document;
    private static final long serialVersionUID = 1L;
    private transient FacesContextListener _contextListener;

    /**
     * A null document is rejected immediately, so getDocument, serialize and the listener can
     * dereference the field without checks.
     */
    public DominoDocumentDataContainer(String beanId, String id, DominoDocument document) {
        super(beanId, id);
        if (document == null) {
            throw new NullPointerException(ResourceHandler.getString("DominoDocumentDataContainer.Dominodocumentisnull"));
        }
        _document = document;
        installFacesListener(false);
    }
    
    public DominoDocumentDataContainer() {
    }

    /**
     * At most one listener is registered at a time. The release callback clears the field, so the
     * next request's getDocument can register a fresh one.
     */
    private void installFacesListener(final boolean restored) {
        if (_contextListener == null) {
            FacesContextEx context = FacesContextEx.getCurrentInstance();
			_contextListener = new FacesContextListener() {
				public void beforeContextReleased(FacesContext facesContext) {
					// Release the document at the end of the request
					_document.discardWrappedObject();
					_contextListener = null;
				}

				public void beforeRenderingPhase(FacesContext facesContext) {
					// Validity is checked only for a document restored in this request, not for
					// one created fresh.
					if (restored) {
						if (_document != null) {
							// Check the validity of the restored data object
							_document.checkDocumentValidity();
						}
					}
				}
			};
			context.addRequestListener(_contextListener);
        }
    }
    
    public Object getDocument() {
    	// This allows to restore the document when needed
    	if(_document.getDocument()==null) {
    		_document.restoreWrappedDocument();
    		installFacesListener(true);
    	}
        return _document;
    }

    public void deserialize(ObjectInput in) throws IOException {
        try {
            _document = (DominoDocument) in.readObject();
            // Passing this container lets the wrapper reattach itself after being read back.
            _document.afterDeserializing(this);
        }catch (Exception ex) {
            IOException ioe = new IOException(ResourceHandler.getString("DominoDocumentDataContainer.ErrorwhiledeserializingDominodocu"));
            ioe.initCause(ex);
            throw ioe; 
        }
    }

    public void serialize(ObjectOutput out) throws IOException {
        try{
            _document.beforeSerializing();
            out.writeObject(_document);
        }catch(Exception ex) {
            IOException ioe = new IOException(ResourceHandler.getString("DominoDocumentDataContainer.ErrorwhileserializingDominodocume"));
            ioe.initCause(ex);
            throw ioe; 
        }
    }
}
