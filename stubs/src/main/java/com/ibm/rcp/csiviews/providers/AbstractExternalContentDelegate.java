// Stand-in for the desktop client platform's CSI views: base of outside-source readers: lists the source's documents and maps them to summaries with view column values.
package com.ibm.rcp.csiviews.providers;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import com.ibm.csi.types.BaseDocumentListingProfile;
import com.ibm.csi.types.DocumentSummary;
import com.ibm.csi.types.FolderDesign;
import com.ibm.csi.types.ServiceException;

public abstract class AbstractExternalContentDelegate implements IExternalContentDelegate {
	private IExternalRuntimeDocumentStore source;

	public List findDocumentSummaries(IExternalRuntimeDocumentStore source, BaseDocumentListingProfile profile,
			FolderDesign folderDesign, boolean refreshHint) throws ServiceException, SecurityException {
		this.source = source;
		List docs = getExternalDocuments(source, profile, refreshHint);
		return docs == null ? null : mapToDocumentSummaries(docs, folderDesign);
	}

	protected IExternalRuntimeDocumentStore getSource() {
		return source;
	}

	protected abstract List getExternalDocuments(IExternalRuntimeDocumentStore source, BaseDocumentListingProfile profile,
			boolean refreshHint) throws ServiceException, SecurityException;

	protected abstract List mapToDocumentSummaries(List externalDocumentList, FolderDesign folderDesign);

	/* Clears the column values of a summary before they are filled. */
	protected void initDocSummary(DocumentSummary summary) {
		summary.getColumnValues().clear();
	}

	/* Sets a column value; false when there is no value to set. */
	protected boolean updateColumn(DocumentSummary summary, String column, Object value, Object format) {
		if (column == null || value == null) {
			return false;
		}
		summary.getColumnValues().put(column, value);
		return true;
	}

	protected String getTimeString(Date time, DocumentSummary summary, String column) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(time);
	}
}
