/*
 * Exposes an XML DOM document as a JSF data model, where the document is given directly or as the
 * first node of an XResult, and the rows are the context nodes of an XPath context pushed on it.
 * getRowCount or setRowIndex pushes that context lazily and caches it in _pathContext. setRowIndex
 * points the context at a row through a one-based filter index, and pops it when a row is no
 * longer available. XML errors are rethrown wrapped in FacesExceptionEx.
 */
package com.ibm.xsp.model.xml;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.xml.DOMUtil;
import com.ibm.commons.xml.XMLException;
import com.ibm.commons.xml.XPathContext;
import com.ibm.commons.xml.XResult;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.model.AbstractDataModel;

import org.w3c.dom.Document;

public class XmlDocumentDataModel extends AbstractDataModel {
    
    /**
     *  Logical XPath context.
     */
    private XPathContext _pathContext;
    
    public XmlDocumentDataModel() {
        super();
    }

    //
    // DataModel abstract implementation
    //
    public int getRowCount() {
        try {
            // Push a context rooted at "." only when none is cached, so repeated count calls do
            // not stack contexts on the document.
            if(_pathContext==null) {
                Document document = getDocument();
                DOMUtil.pushXPathContext(document,".");
                _pathContext = DOMUtil.getXPathContext(document);                
            }
            return _pathContext.getContextNodesLength();
        } catch(XMLException xe) {
            throw new FacesExceptionEx(xe);
        }
    }

    public Object getRowData() {
        // No selected row yields null; otherwise the whole context node list is returned, and the
        // row is told apart only by the filter index that setRowIndex set on the same context.
        if(!isRowAvailable()) {
            return null;
        }
        return _pathContext.getContextNodes();
    }

    public void setRowIndex(int rowIndex) {
        super.setRowIndex(rowIndex);
        try {
            Document document = getDocument();
            // Pop and clear only when no row is available and a context is cached; in every other
            // case, including an unavailable row with nothing cached, make sure a context is
            // pushed.
            if(!isRowAvailable() && _pathContext!=null) {
                DOMUtil.popXPathContext(document);
                _pathContext = null;
            } else {
                if(_pathContext==null) {
                    DOMUtil.pushXPathContext(document, ".");
                    _pathContext = DOMUtil.getXPathContext(document);                
                }
            }
            if(_pathContext!=null) {
                // The filter index is one-based, so row 0 becomes filter 1 and row 4 becomes 5;
                // after a pop the cache is null and this step is skipped.
                _pathContext.setFilterIndex(rowIndex+1);
            }
        } catch(XMLException xe) {
            throw new FacesExceptionEx(xe);
        }
    }
    
    
    //-------------------------------------------------------------------------
    // Protected Methods
    //-------------------------------------------------------------------------

    protected Document getDocument() {
        Object data = getWrappedData();
        try {
            // An XResult is read as holding the document in its first node, so an empty result or
            // a non-Document first node fails. Any other data type raises IllegalArgumentException
            // with a localized message, and the catch wraps it in FacesExceptionEx like every
            // other failure here.
            if(data instanceof Document) {
                return (Document)data;
            } else if(data instanceof XResult) {
                return (Document)((XResult)data).getNodes()[0];
            }
            String message = ResourceHandler.getString("XmlDocumentDataModel.Invaliddatatype0");
            message = StringUtil.format(message,data);
            throw new IllegalArgumentException(message);
        } catch(Exception e) {
            throw new FacesExceptionEx(e);
        }
    }

}
