/*
 * Chooses an XML data model from the runtime type of the object. A Document gets a document model
 * and a NodeList gets a node-list model. An XResult gets a document model only when it is
 * single-valued with exactly one Document node, and a node-list model otherwise. Any other type
 * gets null. The chosen model wraps the original object, so for an XResult the result itself is
 * wrapped rather than its node.
 */
package com.ibm.xsp.model;

import com.ibm.commons.xml.XResult;
import com.ibm.xsp.model.xml.XmlDocumentDataModel;
import com.ibm.xsp.model.xml.XmlNodeListDataModel;

import javax.faces.model.DataModel;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Data model factory for XML documents, node lists and XPath results.
 */
public class ExtsnDataModelFactory implements DataModelFactory {

	public static final String FACTORY_NAME = "com.ibm.xsp.EXTSN_DATAMODEL_FACTORY";
	
	public DataModel createDataModel(Object o) {
		DataModel dataModel = null;
		if (o instanceof Document) {
			dataModel = new XmlDocumentDataModel();
		} else if (o instanceof NodeList) {
			dataModel = new XmlNodeListDataModel();
		} else if (o instanceof XResult) {
			XResult result = (XResult)o;
			if (!result.isMultiple()) {
				Object[] nodes = result.getNodes();
				if ( (nodes != null) && (nodes.length == 1) ) {
					if ( nodes[0] instanceof Document ) {
						dataModel = new XmlDocumentDataModel();
					}
				}
			}
			// This covers both multiple results and single results whose node is not a Document.
			if (null == dataModel) {
				dataModel = new XmlNodeListDataModel();
			}
		}
		if (dataModel != null) {
			dataModel.setWrappedData(o);
		}
		return dataModel;
	}
}
