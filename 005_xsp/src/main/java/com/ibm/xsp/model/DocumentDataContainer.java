package com.ibm.xsp.model;

/**
 * Data container holding one document.
 */
public interface DocumentDataContainer extends DataContainer {
	/**
	 * May be null, in which case AbstractDocumentDataSource refuses to save.
	 */
	public Object getDocument();
}
