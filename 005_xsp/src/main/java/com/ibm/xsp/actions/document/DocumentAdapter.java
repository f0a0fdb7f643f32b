/*
 * Gathers the document operations the simple actions need, so an action can identify, open, fill
 * and save a document and edit its attachments without depending on its library;
 * AbstractDocumentAction takes the adapter from the first factory that accepts the document.
 */
package com.ibm.xsp.actions.document;

import com.ibm.xsp.binding.ActionOutcomeUrl;
import com.ibm.xsp.model.FileRowData;

import java.util.List;

import javax.faces.context.FacesContext;

/**
 * Operations of the simple actions on a document of a given library.
 */
public interface DocumentAdapter {
	public String getDocumentId(FacesContext context, String var);
	public String getDocumentPage(FacesContext context, String documentId);
	public void addOpenPageParameters(FacesContext context, String var, ActionOutcomeUrl url);
	public void setDocument(FacesContext context, Object document, Object documentData);
	public void save(FacesContext context, Object document);
	public void deleteAttachments(FacesContext context, Object document, String fileNames, boolean deleteAll);
	public List<FileRowData> getEmbeddedImageList(Object document, String fieldName);
}
