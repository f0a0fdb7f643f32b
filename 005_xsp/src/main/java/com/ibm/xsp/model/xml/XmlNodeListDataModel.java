/*
 * Exposes the nodes of an XResult or a DOM NodeList as JSF rows, one node per row, and lets
 * callers edit the DOM through the current row by cloning, inserting, removing or replacing nodes
 * via their parent. When a row is selected, setRowIndex pushes an XPath context on the owner
 * document of that node, sets the node as its filter and caches the context in _pathContext.
 * Moving to index -1 pops the context again. Wrapped data of any other type gives zero rows.
 */
package com.ibm.xsp.model.xml;

import com.ibm.commons.xml.DOMUtil;
import com.ibm.commons.xml.XMLException;
import com.ibm.commons.xml.XPathContext;
import com.ibm.commons.xml.XResult;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.model.AbstractDataModel;

import javax.faces.FacesException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>nodelist</code> JavaServer Faces DataModel implementation.
 */
public class XmlNodeListDataModel extends AbstractDataModel {

    /**
     * Context pushed on the owner document of the current node; it is null before any row is
     * selected and after a return to index -1.
     */
    private XPathContext _pathContext;

    public XmlNodeListDataModel() {
        super();
    }

    // 
    // DataModel abstract implementation
    // 
    public int getRowCount() {
        int rowCount=0;
        Object data=getWrappedData();
        // An XResult whose nodes are null counts as empty, as does wrapped data of any other type.
        if(data instanceof XResult) {
            Object[] nodes = ((XResult)data).getNodes();
            if(nodes!=null) {
                rowCount=nodes.length;
            }        
        } else if(data instanceof NodeList) {
            rowCount=((NodeList)data).getLength();
        }
        return rowCount;
    }

    public Object getRowData() {
        Object rowData=null;
        if(!isRowAvailable()) {
            return rowData;
        }        
        Object data = getWrappedData();
        int rowIndex=getRowIndex();
        if(data instanceof XResult) {
            Object[] nodes = ((XResult)data).getNodes();
            if(nodes!=null) {
                rowData=nodes[rowIndex];
            }
        } else if(data instanceof NodeList) {
            rowData = ((NodeList)data).item(rowIndex);
        }
        return rowData;
    }

    public void setRowIndex(int rowIndex) {
        super.setRowIndex(rowIndex);
        try {
            // Row data is read after super has stored the new index, so node is the node at the
            // new row, or null when that row is unavailable.
            Node node = (Node) getRowData();
            if(node==null) {
                // Only index -1 releases the context; other unavailable indexes leave it pushed
                // and just return.
                if(rowIndex==-1 && _pathContext!=null) {
                    DOMUtil.popXPathContext(_pathContext.getDocument());
                    _pathContext = null;
                }
                return;
            }
            Document document = node.getOwnerDocument();
            // A new context is pushed when none is cached or when the current context of this
            // document differs from the cached one, as when consecutive rows belong to different
            // documents.
            if(_pathContext==null || _pathContext!=DOMUtil.getXPathContext(document)) {
                DOMUtil.pushXPathContext(document, ".");
                _pathContext = DOMUtil.getXPathContext(document);                
            }
            if(_pathContext!=null) {
                _pathContext.setFilterNode(node);
            }
        } catch(XMLException xe) {
            throw new FacesExceptionEx(xe);
        }
    }

    public void duplicateRowData(int insertIndex) throws FacesException {
        if (!isRowAvailable()) {
            return;
        }
        // Insertion can only be done in the positions 
        // from <code>0</code> (inclusive) to <code>getRowCount()</code> (exclusive).
        if ((insertIndex < 0) || (insertIndex >= getRowCount())) {
            return;
        }
        // Clone Node
        Node child = (Node) getRowData();
        // A deep clone keeps all descendants and stays owned by the same document, so inserting it
        // under the same parent is allowed by DOM.
        Node newChild = child.cloneNode(true);

        // Find refChild for insertion
        Node refChild = null;
        Object data = getWrappedData();
        if (data instanceof XResult) {
            Object[] nodes = ((XResult) data).getNodes();
            if (nodes != null) {
                refChild = (Node) nodes[insertIndex];
            }
        } else if (data instanceof NodeList) {
            NodeList nodeList = (NodeList) data;
            refChild = nodeList.item(insertIndex);
        }

        // Insert the cloned node
        refChild.getParentNode().insertBefore(newChild, refChild);
    }

    public void insertRowData(Object data) {
        if (!isRowAvailable()) {
            return;
        }
        // Only Nodes can be inserted
        if (data != null && data instanceof Node) {
            // The new node goes right before the current row under the same parent. DOM rejects a
            // node owned by another document, so callers must import or create it in the same
            // document first.
            Node refChild = (Node) getRowData();
            Node newChild = (Node) data;

            // Insert the new node
            refChild.getParentNode().insertBefore(newChild, refChild);
        } else {
            return;
        }

    }

    public void removeRowData() throws FacesException {
        if (!isRowAvailable()) {
            return;
        }
        // Only the DOM changes; this model keeps no row list of its own, so later counts come from
        // whatever the wrapped XResult or NodeList then reports.
        Node oldChild = (Node) getRowData();

        // Remove the child
        oldChild.getParentNode().removeChild(oldChild);
    }

    public void setRowData(Object data) {
        // Only Nodes can be replaced
        if (data != null && data instanceof Node) {
            Node newChild = (Node) data;
            Node oldChild = (Node) getRowData();
            if (oldChild == null)
                return;
            // Replace the node
            oldChild.getParentNode().replaceChild(newChild, oldChild);
        } else {
            return;
        }
    }

}
