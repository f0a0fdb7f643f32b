/*
 * Exercises the XML data source over a small namespaced document. It covers the data model paged
 * by an XPath row expression and a node-name filter, and the model the application makes from a
 * document narrowed by a context path. It also covers the node-list model that moves the XPath
 * context with the row, the error for a missing source file, and a container that survives Java
 * serialization through gzip. Each test gets a fresh faces context in setUp, released in tearDown.
 */
package com.ibm.xsp.model.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.ibm.commons.xml.DOMUtil;
import com.ibm.commons.xml.XResult;
import com.ibm.commons.xml.xpath.xml.XmlXPathExpressionFactory;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.context.FacesTestSupport;
import com.ibm.xsp.renderkit.FacesTestContext;

import javax.faces.context.FacesContext;
import javax.faces.model.DataModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDataTest {

	/**
	 * There are three children under b:books: two books with a b:note between them, so a filter
	 * that drops the note leaves two rows.
	 */
	private static final String XML = "<b:books xmlns:b='urn:books'><b:book id='1'><b:title>One</b:title></b:book>"
			+ "<b:note/><b:book id='2'><b:title>Two</b:title></b:book></b:books>";

	private FacesContext context;

	@Before
	public void setUp() throws Exception {
		FacesTestSupport.getServletContext(); // the program's JSF configuration, whatever ran before
		context = new FacesTestContext().context;
	}

	@After
	public void tearDown() {
		context.release();
	}

	/**
	 * Each call builds a new source named books over XML, binding the b prefix to urn:books so the
	 * XPaths below resolve it.
	 */
	private XmlData books() {
		XmlData data = new XmlData();
		data.setVar("books");
		data.setValue(XML);
		data.addNamespaceUri(new XmlNamespaceUri("b", "urn:books"));
		return data;
	}

	@Test
	public void xpathModelPagesThroughSelectedNodes() {
		XmlData data = books();
		// The expression selects all three children; the node name keeps only the b:book ones,
		// giving two rows.
		data.addRowExpression("/b:books/*");
		data.addRowNodeName("b:book");
		DataModel model = data.getDataModel();
		assertEquals(2, model.getRowCount());
		model.setRowIndex(1);
		assertEquals("2", ((Element)model.getRowData()).getAttribute("id"));
		// Index 2 lies past the last of the two rows, so the row data is null.
		model.setRowIndex(2);
		assertNull(model.getRowData());
	}

	@Test
	public void documentModelPagesEveryNodeOfTheContext() {
		XmlData data = books();
		data.setContext("/b:books/b:book");
		DataModel model = ApplicationEx.getInstance().createDataModel(data.getDataObject());
		assertEquals(2, model.getRowCount());
	}

	@Test
	public void nodeListModelMakesTheRowTheXPathContext() throws Exception {
		Document doc = (Document)books().getDataObject();
		XmlXPathExpressionFactory f = new XmlXPathExpressionFactory();
		XResult result = f.createExpression(doc, "/b:books/b:book", true).eval(doc, null);
		XmlNodeListDataModel model = new XmlNodeListDataModel();
		model.setWrappedData(result);
		assertEquals(2, model.getRowCount());
		model.setRowIndex(1);
		// b:title is relative and no context node is passed, yet it yields Two, because setting
		// row 1 made the second book the document's XPath context.
		assertEquals("Two", f.createExpression(doc, "b:title", true).eval(doc, null).getStringValue());
		// Index -1 leaves no row, and the document's XPath context is cleared.
		model.setRowIndex(-1);
		assertNull(DOMUtil.getXPathContext(doc));
	}

	@Test
	public void missingSourceIsAnError() {
		XmlData data = new XmlData();
		data.setVar("none");
		data.setSrc("/WEB-INF/none.xml");
		try {
			data.getDataContainer();
			fail();
		} catch(FacesExceptionEx ex) {
			assertTrue(ex.getMessage().contains("none.xml"));
		}
	}

	@Test
	public void containerKeepsItsDocumentInACompressedViewState() throws Exception {
		// as the file state manager writes a view with xsp.persistence.file.gzip=true
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
		out.writeObject(books().getDataContainer());
		out.close();
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The root's text content joins the two titles, One then Two, so the document came back
		// whole.
		Document doc = ((XmlDataContainer)in.readObject()).getXmlDocument();
		assertEquals("OneTwo", doc.getDocumentElement().getTextContent());
	}
}
