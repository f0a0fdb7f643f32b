package com.ibm.xsp.model;

import com.ibm.xsp.FacesExceptionEx;

import javax.faces.context.FacesContext;

/**
 * Data source over one document: a new one or an existing one, saved and deleted by the
 * subclass.
 */
public abstract class AbstractDocumentDataSource extends AbstractDataSource implements DocDataSource {

	public abstract boolean isNewDocument(FacesContext context);
	public abstract DocumentDataContainer doNewDocument(FacesContext context) throws FacesExceptionEx;
	public abstract DocumentDataContainer doOpenDocument(FacesContext context) throws FacesExceptionEx;
	public abstract boolean doSaveDocument(FacesContext context, Object document) throws FacesExceptionEx;
	public abstract void doDeleteDocument(FacesContext context, Object document) throws FacesExceptionEx;
	public abstract void doComputeDocument(FacesContext context, Object document) throws FacesExceptionEx;
	public abstract boolean isReadOnly(Object document);

	@Override
	public DataContainer load(FacesContext context) throws FacesExceptionEx {
		// This runs only when no container is stored yet. isNewDocument chooses between creating
		// and opening.
		return isNewDocument(context) ? doNewDocument(context) : doOpenDocument(context);
	}

	/** Computes then saves the document; a read-only document is not saved. */
	@Override
	public boolean save(FacesContext context, DataContainer data) throws FacesExceptionEx {
		// The container must be a DocumentDataContainer, or the cast fails.
		Object document = ((DocumentDataContainer)data).getDocument();
		if(document==null || isReadOnly(document)) {
			return false;
		}
		// Computing comes before saving so the computed values are stored. A null or read-only
		// document is neither computed nor saved.
		doComputeDocument(context, document);
		return doSaveDocument(context, document);
	}
}
