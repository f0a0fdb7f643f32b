/*
 * Exposes an XML DOM document as a JSF data model whose rows are DOM nodes picked by a chain of
 * XPath expressions. getNodes computes the row nodes on first use and caches them until clearNodes
 * is called, and getRowCount and getRowData both read that cache. The computation walks the
 * expressions depth-first, evaluating each one against every node the previous one returned. It
 * keeps only nodes whose names are in the optional valid-name filter. Set the row expressions and
 * names before the first row access, because the setters do not reset the cache.
 */
package com.ibm.xsp.model.xml;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.xml.XMLException;
import com.ibm.commons.xml.XResult;
import com.ibm.commons.xml.xpath.XPathException;
import com.ibm.commons.xml.xpath.XPathExpression;
import com.ibm.commons.xml.xpath.XPathExpressionFactory;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.model.AbstractDataModel;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Data model for XML document access.
 */
public class XPathDataModel extends AbstractDataModel {
	/**
	 * Cached row nodes. Null means they have not been computed yet.
	 */
	private Object[]                _nodes;
	/**
	 * Chain of expressions. Element 0 is evaluated against the document, and each later element is
	 * evaluated against every node the previous element selected.
	 */
	private XPathExpression[]       _rowDataExpressions;
	/**
	 * Optional name filter. Null or an empty array accepts every node.
	 */
	private String []               _validNodeNames;

    /**
     * Shared empty result returned instead of null, so callers can always read length.
     */
    static final Object[] NO_NODES = new Object[0];
    
    public XPathDataModel() {
    }
    
    public XPathDataModel(Document document) {
        setWrappedData(document);
    }


	// =======================================================================
	// Options
	// =======================================================================
	
	public String[] getValidNodeNames() {
		return _validNodeNames;
	}
	
	public void setValidNodeNames(String[] validNodeNames) {
		this._validNodeNames = validNodeNames;
	}
	
	public void setRowDataExpressions(XPathExpression[] rowDataExpressions) {
		_rowDataExpressions = rowDataExpressions;
	}
	
	public XPathExpression[] getRowDataExpressions() {
		return _rowDataExpressions;
	}

	// =======================================================================
	// Implementation of javax.faces.model.DataModel
	// =======================================================================

    public int getRowCount() {
    	// The first call triggers the lazy row computation. A model whose wrapped data is not a
    	// Document reports 0 rows.
    	return getNodes().length;
    }
    public Object getRowData() {
    	if(isRowAvailable()) {
    	    // The row index from the base class indexes directly into the cached node array, in
    	    // the depth-first order that addRowNodes produced.
    	    return getNodes()[getRowIndex()];
    	}
    	return null;
    }


	// =======================================================================
	// Nodes computation
	// =======================================================================
	
	protected Document getDocument() {
	    Object data = getWrappedData();
	    // Wrapped data of any other type, including null, gives no document and therefore no rows.
	    if(data instanceof Document) {
	        return (Document)data;
	    }
		return null;
	}
	
	/**
	 * Creates the row expressions from a comma separated list of XPath expressions.
	 */
	public static XPathExpression[] createRowDataExpressions(Document document, XPathExpressionFactory factory, String expression) throws XPathException{
		if(StringUtil.isEmpty(expression)){
			return null;
		}
		// For "/root/item,name" this yields two expressions, and the second is later evaluated
		// relative to each item node.
		String[] nodeNames = StringUtil.splitString(expression, ',');
		XPathExpression[] expressions = new XPathExpression[nodeNames.length];
		for(int i=0; i<expressions.length; i++) {
			expressions[i] = factory.createExpression(document, nodeNames[i], true);
		}
		return expressions;
	}

	/**
	 * Creates the row expressions from an array of XPath expressions.
	 */
	public static XPathExpression[] createRowDataExpressions(Document document, XPathExpressionFactory factory, String[] expressions) throws XPathException{
		// A null array means no expressions. An empty array gives an empty result, which
		// getRowNodes also treats as no rows.
		if(expressions==null){
			return null;
		}
		XPathExpression[] xpaths = new XPathExpression[expressions.length];
		for(int i=0; i<xpaths.length; i++) {
			xpaths[i] = factory.createExpression(document, expressions[i], true);
		}
		return xpaths;
	}

	protected Object[] getNodes() {
		// When there is no document, NO_NODES is returned without being cached, so a later call
		// made after setWrappedData still computes the rows.
		if(_nodes==null) {
			Document document = getDocument();
			if(document==null) {
				return NO_NODES;
			}
			_nodes = getRowNodes(document);
		}
		return _nodes;
	}

	/**
	 * Clear the current nodes.
	 */
	protected void clearNodes() {
		_nodes = null;
	}

	/**
	 * Get the current source document row nodes;
	 * @return an array of org.w3c.dom.Node
	 * @throws FacesExceptionEx 
	 */
	protected Object[] getRowNodes(Document document) {
		try {
			XPathExpression[] expressions = getRowDataExpressions();
			// Having no expressions gives zero rows, not the whole document.
			if(expressions==null || expressions.length==0) {
				return NO_NODES;
			}
			ArrayList nodelist = new ArrayList();
			addRowNodes(nodelist, document, expressions, 0);
			return nodelist.toArray();
		} catch(Exception ex) {
		    // Any failure, including an XPath evaluation error, is rethrown as FacesExceptionEx,
		    // which this method throws without declaring it.
		    throw new FacesExceptionEx(ex);
		}
	}

	// Each expression is evaluated against the nodes selected by the previous one
	private void addRowNodes(List nodeList, Object parentNode, XPathExpression[] expressions, int idx) throws XMLException {
		XResult result = expressions[idx].eval(parentNode, null);
		Object[] nodes = getNodes(result);
		// Example with expressions ["/root/a", "b"]: for each a node, the a node is added if it is
		// valid, then all of its b nodes are added, then the walk moves to the next a. Rows
		// therefore come out as a1, a1's b nodes, a2, and so on.
		for(int j=0; j<nodes.length; j++){
			// The filter applies at every level. A node that fails it is still descended into, so
			// its children can become rows.
			if (isValidNode(nodes[j])){
				nodeList.add(nodes[j]);
			}
			if(idx+1 < expressions.length){
				addRowNodes(nodeList, nodes[j], expressions, idx+1);
			}
		}
	}
	
	private Object[] getNodes(XResult result) throws XMLException{
		if(result==null) {
			return NO_NODES;
		}
		// A multi-node result is returned as is. A single non-null node is wrapped in a
		// one-element array, and anything else gives no nodes.
		if(result.isMultiple()) {
			return result.getNodes();
		} else if(result.getSingleNode()!=null)  {
			return new Object[]{result.getSingleNode()};
		}
		return NO_NODES;
	}

	/**
	 * Check whether the node name is valid per the user's request.
	 * Not valid nodes will be filtered.
	 * @param node
	 * @return
	 */
	private boolean isValidNode(Object node){
		if( _validNodeNames==null ||  _validNodeNames.length==0 ){
			return true; // nothing to check
		}
		// Only Attr and Element nodes give a name. Text and other nodes keep null and are rejected
		// once a filter is set.
		String atomicName = null;
		if (node instanceof Attr){
			atomicName = ((Attr)node).getNodeName();
		} else if (node instanceof Element){
			atomicName = ((Element)node).getNodeName();
		}

		int idx = 0;
		for (idx = 0; idx < _validNodeNames.length; idx++) {
			// This is an exact, case-sensitive match on the DOM node name, which includes any
			// prefix, so "x:item" does not match "item".
			if(atomicName!=null && atomicName.equals(_validNodeNames[idx])){
				return true;
			}
		}
		return false;
	}
}
