package com.ibm.xsp.component;

import java.util.Collection;

import com.ibm.xsp.model.FileDownloadValue;

/**
 * Table of the files attached to a document, one row per file.
 */
public class UIFileDownload extends UIDataEx {

	/** Bound files other than a list (e.g. a rich text item) reach the factories as a file download value. */
	@Override
	protected Object getModelValue(Object value) {
		return value instanceof Collection || value instanceof Object[] ? value : new FileDownloadValue(value);
	}

	/** The file of the current row, or null outside a row. */
	public FileDownloadValue getCurrentFileDownloadValue() {
		return isRowAvailable() ? new FileDownloadValue(getRowData()) : null;
	}
}
