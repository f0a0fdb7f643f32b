package com.ibm.xsp.binding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.faces.context.FacesContext;

/**
 * The navigation outcome of an action that opens a page: the page name followed by its query
 * parameters, e.g. "/doc.xsp?action=editDocument&documentId=ABC".
 */
public class ActionOutcomeUrl {

	private final StringBuilder _url;
	private boolean _hasQuery;

	public ActionOutcomeUrl(FacesContext context, String page) {
		// A null page starts empty; a page already holding "?" makes the next parameter start with
		// "&".
		_url = new StringBuilder(page != null ? page : "");
		_hasQuery = _url.indexOf("?") >= 0;
	}

	/**
	 * Appends one parameter, name and value URL-encoded in UTF-8; a null value adds the name only.
	 */
	public void addParameter(String name, String value) {
		_url.append(_hasQuery ? '&' : '?');
		_hasQuery = true;
		// URLEncoder turns spaces into "+", e.g. "a b" gives "a+b".
		_url.append(encode(name));
		if (value != null) {
			_url.append('=').append(encode(value));
		}
	}

	public String getUrl() {
		return _url.toString();
	}

	private static String encode(String s) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not reached.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
