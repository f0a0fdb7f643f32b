package com.ibm.xsp.model.xml;

import com.ibm.xsp.FacesExceptionEx;

import javax.faces.context.FacesContext;

import org.w3c.dom.Document;

/**
 * Reads and writes the XML document of an XML data source from its src.
 */
public interface DocumentLoader {

	/** The document at src, or null when there is none. */
	Document load(FacesContext context, String src) throws FacesExceptionEx;

	void save(FacesContext context, String src, Document document) throws FacesExceptionEx;

	/**
	 * True when save must not be called for this src.
	 */
	boolean isReadonly(FacesContext context, String src);

	/** Identifies the loaded document among the data sources; null to use the src. */
	String getUniqueId();
}
