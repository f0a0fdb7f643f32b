package com.ibm.xsp.page.parse.types;

/**
 * An attribute written as is in the generated markup (a tag or attribute of no library).
 */
public class PassThroughAttribute implements PersistenceTreeContent {

	private final String namespaceUri;
	private final String prefix;
	private final String localName;

	/**
	 * The namespace URI plays no part in the qualified name.
	 */
	public PassThroughAttribute(String namespaceUri, String prefix, String localName) {
		this.namespaceUri = namespaceUri;
		this.prefix = prefix;
		this.localName = localName;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}
	public String getPrefix() {
		return prefix;
	}
	public String getLocalName() {
		return localName;
	}

	/**
	 * "prefix:name", or the name alone without prefix.
	 */
	public String getQualifiedName() {
		// A null or empty prefix gives the bare name, e.g. ("xp","label") gives "xp:label" and
		// (null,"label") gives "label".
		return prefix!=null && prefix.length()>0 ? prefix+':'+localName : localName;
	}

	@Override
	public String toString() {
		return getQualifiedName();
	}
}
