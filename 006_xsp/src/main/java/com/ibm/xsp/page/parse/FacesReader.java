/*
 * Parses a page with a namespace-aware SAX parser into a tree of Tag and TextContent objects. The
 * inner handler keeps a stack of open tags: each start tag is added to the contents of the tag on
 * top, or becomes the root, and is then pushed. Characters are buffered until the next start or
 * end tag, which flushes them as one text of the tag on top. Every tag, attribute value and text
 * carries a reference made of the source name and the line the parser reports. Parse errors are
 * rethrown as FacesExceptionEx naming the page.
 */
package com.ibm.xsp.page.parse;

import com.ibm.xsp.FacesExceptionEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML of a page into a tree of tags and texts, each knowing where it comes from
 * ("source:line").
 */
public class FacesReader {

	/**
	 * A part of the page: a tag or a text.
	 */
	public static abstract class ReaderContent {
		private final String sourceReferenceId;
		protected ReaderContent(String sourceReferenceId) {
			this.sourceReferenceId = sourceReferenceId;
		}
		public String getSourceReferenceId() {
			return sourceReferenceId;
		}
	}

	/**
	 * Text between tags, or the value of an attribute.
	 */
	public static class TextContent extends ReaderContent {
		private final String text;
		public TextContent(String text, String sourceReferenceId) {
			super(sourceReferenceId);
			this.text = text;
		}
		public String getText() {
			return text;
		}
		public boolean isWhitespace() {
			// An empty text, or one of only spaces, tabs and line breaks, counts as whitespace.
			return text.trim().length()==0;
		}
		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * An attribute of a tag.
	 */
	public static class Attribute {
		private final String namespaceUri;
		private final String qualifiedName;
		private final String localName;
		private final TextContent value;
		public Attribute(String namespaceUri, String qualifiedName, String localName, TextContent value) {
			this.namespaceUri = namespaceUri;
			this.qualifiedName = qualifiedName;
			this.localName = localName;
			this.value = value;
		}
		public String getNamespaceUri() {
			return namespaceUri;
		}
		public String getQualifiedName() {
			return qualifiedName;
		}
		public String getLocalName() {
			return localName;
		}
		public TextContent getValue() {
			return value;
		}
	}

	/**
	 * A tag with its attributes and contents.
	 */
	public static class Tag extends ReaderContent {
		private final String namespaceUri;
		private final String qualifiedName;
		private final String localName;
		private final List<Attribute> attributes;
		private final List<ReaderContent> contents = new ArrayList<ReaderContent>();
		public Tag(String namespaceUri, String qualifiedName, String localName, List<Attribute> attributes, String sourceReferenceId) {
			super(sourceReferenceId);
			this.namespaceUri = namespaceUri;
			this.qualifiedName = qualifiedName;
			this.localName = localName;
			this.attributes = attributes;
		}
		public String getNamespaceUri() {
			return namespaceUri;
		}
		public String getQualifiedName() {
			return qualifiedName;
		}
		public String getLocalName() {
			return localName;
		}
		/**
		 * "xp:view" gives "xp"; a name without a colon has no prefix and gives null.
		 */
		public String getPrefix() {
			int pos = qualifiedName.indexOf(':');
			return pos>=0 ? qualifiedName.substring(0, pos) : null;
		}
		public List<Attribute> getAttributes() {
			return Collections.unmodifiableList(attributes);
		}
		public Attribute getAttribute(String namespaceUri, String localName) {
			for(Attribute a: attributes) {
				// A null namespace selects attributes in no namespace, which the namespace-aware
				// parser reports with an empty URI.
				if(a.getLocalName().equals(localName) && (namespaceUri==null ? a.getNamespaceUri().length()==0 : namespaceUri.equals(a.getNamespaceUri()))) {
					return a;
				}
			}
			return null;
		}
		public List<ReaderContent> getContents() {
			return Collections.unmodifiableList(contents);
		}
		@Override
		public String toString() {
			return "<"+qualifiedName+">"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private final String sourceName;

	/**
	 * @param sourceName name of the page, used in the source references
	 */
	public FacesReader(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * Reads the page and gives its root tag.
	 */
	public Tag read(InputStream is) throws IOException {
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			SAXParser p = f.newSAXParser();
			Handler h = new Handler();
			p.parse(is, h);
			return h.root;
		} catch(SAXException ex) {
			// Read failures of the stream still come out as IOException; only SAX errors are
			// wrapped.
			throw new FacesExceptionEx(ex, "Error reading the page {0}: {1}", sourceName, ex.getMessage()); //$NLX-FacesReader.Errorreadingthepage01-1$
		} catch(javax.xml.parsers.ParserConfigurationException ex) {
			throw new FacesExceptionEx(ex);
		}
	}

	private class Handler extends DefaultHandler {
		Tag root;
		List<Tag> stack = new ArrayList<Tag>();
		StringBuilder text = new StringBuilder();
		String textRef;
		Locator locator;

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}
		private String ref() {
			return sourceName + ':' + (locator!=null ? locator.getLineNumber() : 0);
		}
		private void flushText() {
			// Text outside any tag is dropped; the buffer and its reference are reset in both
			// cases.
			if(text.length()>0 && !stack.isEmpty()) {
				stack.get(stack.size()-1).contents.add(new TextContent(text.toString(), textRef));
			}
			text.setLength(0);
			textRef = null;
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// Flushing first keeps text that comes before a child tag ahead of that tag in the
			// parent's contents, preserving document order.
			flushText();
			String ref = ref();
			List<Attribute> attrs = new ArrayList<Attribute>(atts.getLength());
			for(int i=0; i<atts.getLength(); i++) {
				String an = atts.getQName(i);
				// Namespace declarations are not kept as attributes; only ordinary attributes
				// reach the tag.
				if(an.equals("xmlns") || an.startsWith("xmlns:")) { //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				// Attribute values share the reference of their tag.
				attrs.add(new Attribute(atts.getURI(i), an, atts.getLocalName(i), new TextContent(atts.getValue(i), ref)));
			}
			Tag t = new Tag(uri, qName, localName, attrs, ref);
			if(stack.isEmpty()) {
				root = t;
			} else {
				stack.get(stack.size()-1).contents.add(t);
			}
			stack.add(t);
		}
		@Override
		public void endElement(String uri, String localName, String qName) {
			// Text just before an end tag belongs to the closing tag, so it is flushed before the
			// tag is popped.
			flushText();
			stack.remove(stack.size()-1);
		}
		@Override
		public void characters(char[] ch, int start, int length) {
			// A parser may split one text into several calls, which are joined in the buffer; the
			// reference is the line of the first chunk.
			if(textRef==null) {
				textRef = ref();
			}
			text.append(ch, start, length);
		}
	}
}
