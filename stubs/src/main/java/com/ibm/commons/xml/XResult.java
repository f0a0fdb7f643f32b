// Stand-in for the outside utility library (com.ibm.commons): result of an XPath evaluation.
package com.ibm.commons.xml;

import org.w3c.dom.Node;

public class XResult {

	public static final int TYPE_EMPTY			= 0;
	public static final int TYPE_BOOLEAN		= 1;
	public static final int TYPE_STRING			= 2;
	public static final int TYPE_NUMBER			= 3;
	public static final int TYPE_SINGLENODE		= 4;
	public static final int TYPE_MULTIPLENODES	= 5;

	private static final Object[] NO_NODES = new Object[0];

	private final int type;
	private final Object value;

	/**
	 * value is a Boolean, String, Double or an Object[] of nodes; null is the empty result.
	 */
	public XResult(Object value) {
		if(value instanceof Object[]) {
			int n = ((Object[])value).length;
			type = n==0 ? TYPE_EMPTY : n==1 ? TYPE_SINGLENODE : TYPE_MULTIPLENODES;
		} else if(value instanceof Boolean) {
			type = TYPE_BOOLEAN;
		} else if(value instanceof Number) {
			type = TYPE_NUMBER;
		} else if(value!=null) {
			type = TYPE_STRING;
		} else {
			type = TYPE_EMPTY;
		}
		this.value = value;
	}
	public int getValueType() {
		return type;
	}
	public boolean isEmpty() {
		return type==TYPE_EMPTY;
	}
	public boolean isMultiple() {
		return type==TYPE_MULTIPLENODES;
	}
	public Object[] getNodes() {
		if(value instanceof Object[]) {
			return (Object[])value;
		}
		return NO_NODES;
	}
	public Object getSingleNode() {
		Object[] nodes = getNodes();
		return nodes.length>0 ? nodes[0] : null;
	}
	/**
	 * The text of the first node, or the atomic value as a string; empty when there is nothing.
	 */
	public String getStringValue() throws XMLException {
		if(value instanceof Object[]) {
			Object n = getSingleNode();
			return n instanceof Node ? ((Node)n).getTextContent() : (n!=null ? n.toString() : "");
		}
		if(value instanceof Double) {
			double d = ((Double)value).doubleValue();
			if(d==Math.rint(d) && !Double.isInfinite(d)) {
				return Long.toString((long)d);
			}
		}
		return value!=null ? value.toString() : "";
	}
	public double getNumberValue() throws XMLException {
		if(value instanceof Number) {
			return ((Number)value).doubleValue();
		}
		if(value instanceof Boolean) {
			return ((Boolean)value).booleanValue() ? 1 : 0;
		}
		String s = getStringValue().trim();
		try {
			return Double.parseDouble(s);
		} catch(NumberFormatException e) {
			throw new XMLException(e, "The XPath value '{0}' is not a number", s);
		}
	}
}
