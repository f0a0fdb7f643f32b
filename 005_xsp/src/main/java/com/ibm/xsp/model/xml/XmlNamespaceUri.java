/*
 * Keeps one prefix-to-namespace-URI mapping as JSF state. saveState packs the prefix and URI into
 * a two-element array, and restoreState reads them back by position. The transient flag is not
 * part of the saved state.
 */
package com.ibm.xsp.model.xml;

import javax.faces.component.StateHolder;
import javax.faces.context.FacesContext;

/**
 * One namespace mapping of XML data: a prefix and the namespace URI it stands for.
 */
public class XmlNamespaceUri implements StateHolder {

	private String _prefix;
	private String _uri;
	private boolean _transient;

	/**
	 * JSF restores a StateHolder through a public no-argument constructor before calling
	 * restoreState.
	 */
	public XmlNamespaceUri() {
	}

	public XmlNamespaceUri(String prefix, String uri) {
		_prefix = prefix;
		_uri = uri;
	}

	public String getPrefix() {
		return _prefix;
	}

	public void setPrefix(String prefix) {
		_prefix = prefix;
	}

	public String getUri() {
		return _uri;
	}

	public void setUri(String uri) {
		_uri = uri;
	}

	public boolean isTransient() {
		return _transient;
	}

	public void setTransient(boolean transientFlag) {
		_transient = transientFlag;
	}

	public Object saveState(FacesContext context) {
		// Element 0 is the prefix and element 1 the URI, which is the order restoreState reads.
		return new String[] { _prefix, _uri };
	}

	public void restoreState(FacesContext context, Object state) {
		String[] values = (String[]) state;
		_prefix = values[0];
		_uri = values[1];
	}
}
