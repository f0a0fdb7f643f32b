/*
 * Holds a loaded DOM document together with its namespace list and XPath context, and can write
 * and rebuild all three. serialize writes the document, then a presence flag followed by the
 * namespace list, then a presence flag followed by the context string. deserialize reads them back
 * in the same order and reapplies the namespaces and the context to the rebuilt document.
 */
package com.ibm.xsp.model.xml;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.xml.DOMUtil;
import com.ibm.commons.xml.XMLException;
import com.ibm.commons.xml.io.XmlSerializer;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.model.AbstractDataContainer;
import com.ibm.xsp.model.DocumentDataContainer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.w3c.dom.Document;

/**
 * Data container holding an XML document.
 */
public class XmlDataContainer extends AbstractDataContainer implements DocumentDataContainer {
	private Document                _document;
	private XmlNamespaceUriList     _xmlnsList;
	private String                  _xpathContext;
	
	private static final long serialVersionUID = 1L;
	
	public XmlDataContainer(String beanId, String id, Document document, XmlNamespaceUriList xmlnsList, String xpathContext) {
		super(beanId,id);
		if(document==null) {
			// A null document is rejected here, so containers built with this constructor always
			// hold one.
			throw new NullPointerException(ResourceHandler.getString("XmlDataContainer.XMLfileisnull"));//$NON-NLS-1$
		}
		_document = document;
		_xmlnsList = xmlnsList;
		_xpathContext = xpathContext;
	}

    /**
     * Leaves all fields null until deserialize fills them.
     */
    public XmlDataContainer() {
    }
    
	public Document getXmlDocument() {
		return _document;
	}

	public Object getDocument() {
		return _document;
	}
	
	// Serializable support
    public void serialize(ObjectOutput out) throws IOException {
        try {
            XmlSerializer.writeDOMObject(out, _document);
        } catch(XMLException xe) {
            // XML serialization errors become IOException with the original exception kept as the
            // cause.
            IOException ioe = new IOException(ResourceHandler.getString("XmlDataContainer.Errorwhileserializingxmldocument"));//$NON-NLS-1$
            ioe.initCause(xe);
            throw ioe;
        }
        // Each optional field is written as a boolean flag followed by its data only when present.
        // deserialize depends on exactly this layout.
        out.writeBoolean(_xmlnsList!=null);
        if(_xmlnsList!=null) {
            _xmlnsList.serialize(out);
        }
        out.writeBoolean(_xpathContext!=null);
        if(_xpathContext!=null) {
            out.writeUTF(_xpathContext);
        }
    }
    public void deserialize(ObjectInput in) throws IOException {
        try {
            _document = XmlSerializer.readDOMObject(in);
        } catch(XMLException xe) {
            IOException ioe = new IOException(ResourceHandler.getString("XmlDataContainer.Errorwhiledeserializingxmldocumen"));//$NON-NLS-1$
            ioe.initCause(xe);
            throw ioe;
        }
        if(in.readBoolean()) {
            _xmlnsList = new XmlNamespaceUriList();
            _xmlnsList.deserialize(in);
            if(_document!=null) {
                // The namespace selection has to be set again on the newly read document so that
                // prefixed XPath queries resolve.
                DOMUtil.setSelectionNamespaces(_document, _xmlnsList.getNamespaceContext());
            }
        }
        if(in.readBoolean()) {
            _xpathContext = in.readUTF();
            // The context is pushed only after the namespaces are restored, matching the order
            // used at load time. An empty string is read back but not pushed.
            if(_document!=null && StringUtil.isNotEmpty(_xpathContext)) {
                try {
			        DOMUtil.pushXPathContext(_document, _xpathContext);
                } catch(XMLException ex){
					// A failure here is thrown as FacesExceptionEx, not as IOException.
					throw new FacesExceptionEx(ResourceHandler.getString("DocumentData.ErrorsettingXPathcontext"), ex);//$NON-NLS-1$
                }
            }
        }
    }
}
