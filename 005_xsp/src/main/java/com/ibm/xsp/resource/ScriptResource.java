package com.ibm.xsp.resource;

import com.ibm.xsp.complex.EncodableObject;
import com.ibm.xsp.util.JSUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.el.ValueBinding;

/**
 * A script of the page: client side, written as a script tag (by URL or inline); server side, a
 * script library whose text the server-side interpreter loads.
 */
public class ScriptResource extends Resource implements EncodableObject {

	private String _src;
	private String _type;
	private String _contents;
	private boolean _clientSide;
	/**
	 * Insertion order is kept, so attributes are written in the order set; setting a name again
	 * replaces its value in place.
	 */
	private Map<String, String> _attributes;

	public ScriptResource() {
	}

	public ScriptResource(String src, boolean clientSide) {
		_src = src;
		_clientSide = clientSide;
	}

	public String getSrc() {
		if (_src != null) {
			return _src;
		}
		ValueBinding vb = getValueBinding("src"); //$NON-NLS-1$
		return vb != null ? (String) vb.getValue(getFacesContext()) : null;
	}

	public void setSrc(String src) {
		_src = src;
	}

	/** The MIME type; none means JavaScript. */
	public String getType() {
		if (_type != null) {
			return _type;
		}
		ValueBinding vb = getValueBinding("type"); //$NON-NLS-1$
		return vb != null ? (String) vb.getValue(getFacesContext()) : null;
	}

	public void setType(String type) {
		_type = type;
	}

	public String getContents() {
		if (_contents != null) {
			return _contents;
		}
		ValueBinding vb = getValueBinding("contents"); //$NON-NLS-1$
		return vb != null ? (String) vb.getValue(getFacesContext()) : null;
	}

	public void setContents(String contents) {
		_contents = contents;
	}

	public boolean isClientSide() {
		return _clientSide;
	}

	public void setClientSide(boolean clientSide) {
		_clientSide = clientSide;
	}

	/** An extra attribute written on the script tag (e.g. djConfig). */
	public void setAttribute(String name, String value) {
		if (_attributes == null) {
			_attributes = new LinkedHashMap<String, String>();
		}
		_attributes.put(name, value);
	}

	/**
	 * The text of a server-side script: the inline contents, else the file at src read from the
	 * application's resources (UTF-8); null when there is neither.
	 */
	public String getServerResourceContents() throws IOException {
		// Inline contents win over src.
		String contents = getContents();
		if (contents != null) {
			return contents;
		}
		String src = getSrc();
		if (src == null) {
			return null;
		}
		// Read through the current context, so this must run during a faces request.
		InputStream is = FacesContext.getCurrentInstance().getExternalContext().getResourceAsStream(src);
		if (is == null) {
			// A src naming no resource fails, unlike a missing src, which gives null.
			throw new IOException("Script library " + src + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, ending the loop.
			for (int n; (n = is.read(buf)) > 0;) {
				b.write(buf, 0, n);
			}
			// Decoded once, after the whole file is read, so a character split between two reads
			// stays whole.
			return new String(b.toByteArray(), "UTF-8"); //$NON-NLS-1$
		} finally {
			// Closed even when reading fails.
			is.close();
		}
	}

	/**
	 * Writes a script tag; server-side scripts write nothing.
	 */
	public void encodeObject(FacesContext context, UIComponent component) throws IOException {
		// Server-side scripts are read through getServerResourceContents instead.
		if (!isClientSide()) {
			return;
		}
		ResponseWriter w = context.getResponseWriter();
		String type = getType();
		w.startElement("script", null); //$NON-NLS-1$
		w.writeAttribute("type", type != null ? type : "text/javascript", null); //$NON-NLS-1$ //$NON-NLS-2$
		// Extra attributes are written before src.
		if (_attributes != null) {
			for (Map.Entry<String, String> e : _attributes.entrySet()) {
				w.writeAttribute(e.getKey(), e.getValue(), null);
			}
		}
		String src = getSrc();
		// A non-empty src wins and the contents are not written; an empty src falls back to the
		// inline contents.
		if (src != null && src.length() > 0) {
			w.writeAttribute("src", encodeUrl(context, src), null); //$NON-NLS-1$
		} else {
			String contents = getContents();
			if (contents != null) {
				JSUtil.writelnAfterStartTag(w);
				// Contents are written as they are, without escaping.
				w.write(contents);
				JSUtil.writeln(w);
			}
		}
		w.endElement("script"); //$NON-NLS-1$
		JSUtil.writeln(w);
	}

	/** The same script: same side, source and contents. */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Exact class match: a subclass never equals a ScriptResource, even with the same fields.
		if (!(o instanceof ScriptResource) || o.getClass() != getClass()) {
			return false;
		}
		ScriptResource r = (ScriptResource) o;
		// Type and extra attributes are not compared. With neither src nor contents set, a
		// resource equals only itself.
		return r._clientSide == _clientSide && same(r._src, _src) && same(r._contents, _contents) && (r._src != null || r._contents != null);
	}

	public int hashCode() {
		// Built from the two fields equals compares, so equal scripts share a hash.
		return (_src != null ? _src.hashCode() : 0) ^ (_contents != null ? _contents.hashCode() : 0);
	}

	static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public Object saveState(FacesContext context) {
		// restoreState reads back this order; the flag is boxed and unboxed as a Boolean, so
		// values[4] must never be null.
		return new Object[] { super.saveState(context), _src, _type, _contents, _clientSide, _attributes };
	}

	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[]) state;
		super.restoreState(context, values[0]);
		_src = (String) values[1];
		_type = (String) values[2];
		_contents = (String) values[3];
		_clientSide = (Boolean) values[4];
		_attributes = (Map<String, String>) values[5];
	}
}
