/*
 * Maps a dojo module prefix to the URL the browser loads its modules from, and writes that mapping
 * as one script tag. DojoModulePathLoader matches module names against getPrefix when it chooses
 * among the paths that extensions contribute. The state methods keep the prefix and URL across
 * requests.
 */
package com.ibm.xsp.resource;

import com.ibm.xsp.complex.EncodableObject;
import com.ibm.xsp.util.JSUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Where the browser loads the dojo modules of a prefix from, written as
 * dojo.registerModulePath("prefix","url").
 */
public class DojoModulePathResource extends Resource implements EncodableObject {

	private String _prefix;
	private String _url;

	public DojoModulePathResource() {
	}

	public DojoModulePathResource(String prefix, String url) {
		_prefix = prefix;
		_url = url;
	}

	public String getPrefix() {
		return _prefix;
	}

	public void setPrefix(String prefix) {
		_prefix = prefix;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	/**
	 * Writes nothing unless both prefix and URL are set. The URL goes through encodeUrl, so a
	 * prefix "my.widgets" with URL "/js/widgets" becomes a registerModulePath call whose second
	 * argument is that root-relative path, resolved and encoded.
	 */
	public void encodeObject(FacesContext context, UIComponent component) throws IOException {
		if (_prefix == null || _url == null) {
			return;
		}
		StringBuilder b = new StringBuilder("dojo.registerModulePath("); //$NON-NLS-1$
		JSUtil.addString(b, _prefix);
		b.append(',');
		JSUtil.addString(b, encodeUrl(context, _url));
		b.append(");"); //$NON-NLS-1$
		ResponseWriter w = context.getResponseWriter();
		w.startElement("script", null); //$NON-NLS-1$
		w.writeAttribute("type", "text/javascript", null); //$NON-NLS-1$ //$NON-NLS-2$
		w.write(b.toString());
		w.endElement("script"); //$NON-NLS-1$
		JSUtil.writeln(w);
	}

	/**
	 * Compares the stored fields, not bound values, and an instance without a prefix equals only
	 * itself. Equal paths share a prefix, so hashing on the prefix alone stays consistent with
	 * equals.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof DojoModulePathResource) || _prefix == null) {
			return false;
		}
		DojoModulePathResource r = (DojoModulePathResource) o;
		return _prefix.equals(r._prefix) && ScriptResource.same(_url, r._url);
	}

	public int hashCode() {
		return _prefix != null ? _prefix.hashCode() : 0;
	}

	@Override
	public Object saveState(FacesContext context) {
		// Index 0 holds the superclass state, and restoreState reads the same positions, so the
		// two methods must change together.
		return new Object[] { super.saveState(context), _prefix, _url };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[]) state;
		super.restoreState(context, values[0]);
		_prefix = (String) values[1];
		_url = (String) values[2];
	}
}
