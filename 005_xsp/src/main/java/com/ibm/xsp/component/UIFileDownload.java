package com.ibm.xsp.component;

import com.ibm.xsp.model.FileDownloadValue;

/**
 * Table of the files attached to a document, one row per file.
 */
public class UIFileDownload extends UIDataEx {

	/** The file of the current row, or null outside a row. */
	public FileDownloadValue getCurrentFileDownloadValue() {
		return isRowAvailable() ? new FileDownloadValue(getRowData()) : null;
	}
}
