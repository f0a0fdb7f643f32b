// Stand-in for the outside utility library (com.ibm.commons): XPath over DOM nodes through javax.xml.xpath.
package com.ibm.commons.xml.xpath.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.commons.xml.DOMUtil;
import com.ibm.commons.xml.NamespaceContext;
import com.ibm.commons.xml.XPathContext;
import com.ibm.commons.xml.XResult;
import com.ibm.commons.xml.xpath.XPathException;
import com.ibm.commons.xml.xpath.XPathExpression;
import com.ibm.commons.xml.xpath.XPathExpressionFactory;

public class XmlXPathExpressionFactory implements XPathExpressionFactory {

	private static final Map<String,XPathExpression> shared = new HashMap<String,XPathExpression>();

	public boolean isValidDataContext(Object node) {
		return node instanceof Node;
	}

	/**
	 * Shared expressions are cached by their text.
	 */
	public XPathExpression createExpression(Object node, String expression, boolean share) throws XPathException {
		if(expression==null) {
			throw new XPathException(null, "Null XPath expression");
		}
		if(!share) {
			return new Expr(expression);
		}
		synchronized(shared) {
			XPathExpression e = shared.get(expression);
			if(e==null) {
				e = new Expr(expression);
				shared.put(expression, e);
			}
			return e;
		}
	}

	private static class Expr implements XPathExpression {
		private final String expression;

		Expr(String expression) {
			this.expression = expression;
		}
		/**
		 * A document with a pushed XPath context is evaluated from its current context node. A
		 * node set gives nodes; otherwise the value is a number when it reads as one, a boolean
		 * for true/false, else a string.
		 */
		public XResult eval(Object node, NamespaceContext ns) throws XPathException {
			if(!(node instanceof Node)) {
				throw new XPathException(null, "Invalid XPath context object {0}", node);
			}
			Node ctx = (Node)node;
			Document doc = ctx instanceof Document ? (Document)ctx : ctx.getOwnerDocument();
			if(ctx instanceof Document) {
				XPathContext xc = DOMUtil.getXPathContext(doc);
				if(xc!=null && xc.getContextNode()!=null) {
					ctx = xc.getContextNode();
				}
			}
			if(ns==null && doc!=null) {
				ns = DOMUtil.getSelectionNamespaces(doc);
			}
			XPath xp = XPathFactory.newInstance().newXPath();
			if(ns!=null) {
				xp.setNamespaceContext(ns);
			}
			try {
				javax.xml.xpath.XPathExpression e = xp.compile(expression);
				try {
					NodeList l = (NodeList)e.evaluate(ctx, XPathConstants.NODESET);
					Object[] nodes = new Object[l.getLength()];
					for(int i=0; i<nodes.length; i++) {
						nodes[i] = l.item(i);
					}
					return new XResult(nodes);
				} catch(XPathExpressionException notNodes) {
					return new XResult(atomic(e, ctx));
				}
			} catch(XPathExpressionException ex) {
				throw new XPathException(ex, "Error while evaluating the XPath {0}", expression);
			}
		}
		private static Object atomic(javax.xml.xpath.XPathExpression e, Node ctx) throws XPathExpressionException {
			String s = (String)e.evaluate(ctx, XPathConstants.STRING);
			Double d = (Double)e.evaluate(ctx, XPathConstants.NUMBER);
			if(!d.isNaN()) {
				return d;
			}
			if(s.equals("true") || s.equals("false")) {
				return Boolean.valueOf(s);
			}
			return s;
		}
	}
}
