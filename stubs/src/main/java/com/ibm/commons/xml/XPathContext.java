// Stand-in for the outside utility library (com.ibm.commons): context nodes pushed on a document for relative XPath.
package com.ibm.commons.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The nodes an XPath selected as context; one of them, picked by node or by 1-based index, is
 * the node relative expressions are evaluated from.
 */
public class XPathContext {

	private final Document document;
	private final Object[] nodes;
	private int filterIndex;
	private Node filterNode;

	public XPathContext(Document document, Object[] nodes) {
		this.document = document;
		this.nodes = nodes;
	}
	public Document getDocument() {
		return document;
	}
	public Object[] getContextNodes() {
		return nodes;
	}
	public int getContextNodesLength() {
		return nodes.length;
	}
	public void setFilterIndex(int index) {
		this.filterIndex = index;
		this.filterNode = null;
	}
	public void setFilterNode(Node node) {
		this.filterNode = node;
		this.filterIndex = 0;
	}
	boolean isFiltered() {
		return filterNode!=null || filterIndex>0;
	}
	/**
	 * The filter node, else the node at the filter index, else the first node; null when the
	 * index is out of range or there are no nodes.
	 */
	public Node getContextNode() {
		if(filterNode!=null) {
			return filterNode;
		}
		int idx = filterIndex>0 ? filterIndex-1 : 0;
		return idx<nodes.length ? (Node)nodes[idx] : null;
	}
}
