// Stand-in for the outside utility library (com.ibm.commons): DOM documents over javax.xml.
package com.ibm.commons.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.ibm.commons.xml.xpath.XPathExpression;
import com.ibm.commons.xml.xpath.xml.XmlXPathExpressionFactory;

/**
 * Documents are namespace aware. The selection namespaces and the stack of XPath contexts of a
 * document are kept in its user data.
 */
public class DOMUtil {

	private static final String NAMESPACES = "com.ibm.commons.xml.namespaces";
	private static final String CONTEXTS = "com.ibm.commons.xml.xpathcontexts";

	private static DocumentBuilder newBuilder() throws XMLException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder();
		} catch(Exception e) {
			throw new XMLException(e, "Cannot create an XML parser");
		}
	}

	public static Document createDocument() throws XMLException {
		return newBuilder().newDocument();
	}
	public static Document createDocument(String xml) throws XMLException {
		try {
			return newBuilder().parse(new InputSource(new StringReader(xml)));
		} catch(XMLException e) {
			throw e;
		} catch(Exception e) {
			throw new XMLException(e, "Error while parsing the XML text");
		}
	}
	public static Document createDocument(InputStream is) throws XMLException {
		try {
			return newBuilder().parse(is);
		} catch(XMLException e) {
			throw e;
		} catch(Exception e) {
			throw new XMLException(e, "Error while parsing the XML stream");
		}
	}

	/**
	 * Replaces the content of the target document by a copy of the source's content.
	 */
	public static void setDocument(Document source, Document target) throws XMLException {
		while(target.getFirstChild()!=null) {
			target.removeChild(target.getFirstChild());
		}
		for(Node n=source.getFirstChild(); n!=null; n=n.getNextSibling()) {
			if(n.getNodeType()!=Node.DOCUMENT_TYPE_NODE) {
				target.appendChild(target.importNode(n, true));
			}
		}
	}
	/**
	 * Replaces the content of the document by the parsed XML text.
	 */
	public static void setXMLString(Document document, String xml) throws XMLException {
		setDocument(createDocument(xml), document);
	}

	public static String getXMLString(Node node, boolean compact) throws XMLException {
		return getXMLString(node, compact, true);
	}
	public static String getXMLString(Node node, boolean compact, boolean xmlDecl) throws XMLException {
		StringWriter w = new StringWriter();
		transform(node, new StreamResult(w), compact, xmlDecl);
		return w.toString();
	}
	/**
	 * Writes the node as UTF-8 XML text.
	 */
	public static void serialize(OutputStream os, Node node, boolean compact, boolean xmlDecl) throws XMLException {
		transform(node, new StreamResult(os), compact, xmlDecl);
	}
	private static void transform(Node node, Result result, boolean compact, boolean xmlDecl) throws XMLException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlDecl ? "no" : "yes");
			t.setOutputProperty(OutputKeys.INDENT, compact ? "no" : "yes");
			t.transform(new DOMSource(node), result);
		} catch(Exception e) {
			throw new XMLException(e, "Error while serializing the XML document");
		}
	}
	public static void setSelectionNamespaces(Document document, NamespaceContext context) {
		document.setUserData(NAMESPACES, context, null);
	}
	public static NamespaceContext getSelectionNamespaces(Document document) {
		return (NamespaceContext)document.getUserData(NAMESPACES);
	}

	/**
	 * Evaluates the XPath from each node of the current context (from its picked node when one is
	 * picked, from the document when there is none) and pushes the nodes it selects, each once
	 * and in the order found, as the new context of the document.
	 */
	@SuppressWarnings("unchecked")
	public static void pushXPathContext(Document document, String xpath) throws XMLException {
		XPathExpression e = new XmlXPathExpressionFactory().createExpression(document, xpath, false);
		XPathContext current = getXPathContext(document);
		Object[] from = current==null || current.isFiltered() || current.getContextNodesLength()==0 ? new Object[] {document} : current.getContextNodes();
		LinkedHashSet<Object> nodes = new LinkedHashSet<Object>();
		for(Object n: from) {
			nodes.addAll(Arrays.asList(e.eval(n, null).getNodes()));
		}
		ArrayList<XPathContext> stack = (ArrayList<XPathContext>)document.getUserData(CONTEXTS);
		if(stack==null) {
			stack = new ArrayList<XPathContext>();
			document.setUserData(CONTEXTS, stack, null);
		}
		stack.add(new XPathContext(document, nodes.toArray()));
	}
	@SuppressWarnings("unchecked")
	public static void popXPathContext(Document document) {
		ArrayList<XPathContext> stack = (ArrayList<XPathContext>)document.getUserData(CONTEXTS);
		if(stack!=null && !stack.isEmpty()) {
			stack.remove(stack.size()-1);
		}
	}
	/**
	 * The context pushed last on the document, or null.
	 */
	@SuppressWarnings("unchecked")
	public static XPathContext getXPathContext(Document document) {
		ArrayList<XPathContext> stack = (ArrayList<XPathContext>)document.getUserData(CONTEXTS);
		return stack!=null && !stack.isEmpty() ? stack.get(stack.size()-1) : null;
	}
}
