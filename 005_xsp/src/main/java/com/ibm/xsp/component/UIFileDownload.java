package com.ibm.xsp.component;

import java.util.Collection;

import javax.faces.el.ValueBinding;

import com.ibm.xsp.model.FileDownloadValue;

/**
 * Table of the files attached to a document, one row per file.
 */
public class UIFileDownload extends UIDataEx {

	/** Bound files other than a list (e.g. a rich text item) reach the factories as a file download value. */
	@Override
	protected Object getModelValue(Object value) {
		// Lists and arrays already hold one item per row; anything else is wrapped.
		return value instanceof Collection || value instanceof Object[] ? value : new FileDownloadValue(value);
	}

	/** The files the control is bound to (e.g. a rich text item), or null. */
	public FileDownloadValue getCurrentFileDownloadValue() {
		ValueBinding vb = getValueBinding("value"); //$NON-NLS-1$
		// A new wrapper is made on each call; the result is null only when value has no binding.
		return vb!=null ? new FileDownloadValue(vb.getValue(getFacesContext())) : null;
	}
}
