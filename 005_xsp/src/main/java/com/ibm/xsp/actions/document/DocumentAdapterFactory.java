package com.ibm.xsp.actions.document;

import javax.faces.context.FacesContext;

/**
 * Gives the adapter for a document, or null when the document is not of its library.
 */
public interface DocumentAdapterFactory {
	/**
	 * Returns null to let the next factory in the lookup try.
	 */
	public DocumentAdapter createDocumentAdapter(FacesContext context, Object document);
}
