/*
 * Describes a style sheet and writes it as a single link tag with rel stylesheet and type
 * text/css. Href, media and charset come from a set value first, then from a value binding. Extra
 * attributes are kept in insertion order and written after the standard ones. Equality compares
 * only the stored href and media.
 */
package com.ibm.xsp.resource;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.complex.EncodableObject;
import com.ibm.xsp.util.JSUtil;
import com.ibm.xsp.util.StateHolderUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.el.ValueBinding;

/**
 * A style sheet of the page, written as a link tag.
 */
public class StyleSheetResource extends Resource implements EncodableObject {

	private String _href;
	private String _media;
	private String _charset;
	/**
	 * Created on the first addAttr call and null until then; getAttrs returns it as it is, null
	 * included.
	 */
	private List<Attr> _attrs;

	public StyleSheetResource() {
	}

	public StyleSheetResource(String href) {
		_href = href;
	}

	public String getHref() {
		if (_href != null) {
			return _href;
		}
		ValueBinding vb = getValueBinding("href"); //$NON-NLS-1$
		return vb != null ? (String) vb.getValue(getFacesContext()) : null;
	}

	public void setHref(String href) {
		_href = href;
	}

	public String getMedia() {
		if (_media != null) {
			return _media;
		}
		ValueBinding vb = getValueBinding("media"); //$NON-NLS-1$
		return vb != null ? (String) vb.getValue(getFacesContext()) : null;
	}

	public void setMedia(String media) {
		_media = media;
	}

	public String getCharset() {
		if (_charset != null) {
			return _charset;
		}
		ValueBinding vb = getValueBinding("charset"); //$NON-NLS-1$
		return vb != null ? (String) vb.getValue(getFacesContext()) : null;
	}

	public void setCharset(String charset) {
		_charset = charset;
	}

	/** Extra attributes written on the link tag. */
	public List<Attr> getAttrs() {
		return _attrs;
	}

	public void addAttr(Attr attr) {
		if (_attrs == null) {
			_attrs = new ArrayList<Attr>();
		}
		_attrs.add(attr);
	}

	/**
	 * Writes nothing for a null or empty href. Media and charset are written only when they are
	 * non-null, so an empty string still produces an empty attribute. Extra attributes with a null
	 * name are skipped.
	 */
	public void encodeObject(FacesContext context, UIComponent component) throws IOException {
		String href = getHref();
		if (href == null || href.length() == 0) {
			return;
		}
		ResponseWriter w = context.getResponseWriter();
		w.startElement("link", null); //$NON-NLS-1$
		w.writeAttribute("rel", "stylesheet", null); //$NON-NLS-1$ //$NON-NLS-2$
		w.writeAttribute("type", "text/css", null); //$NON-NLS-1$ //$NON-NLS-2$
		w.writeAttribute("href", encodeUrl(context, href), null); //$NON-NLS-1$
		String media = getMedia();
		if (media != null) {
			w.writeAttribute("media", media, null); //$NON-NLS-1$
		}
		String charset = getCharset();
		if (charset != null) {
			w.writeAttribute("charset", charset, null); //$NON-NLS-1$
		}
		if (_attrs != null) {
			for (Attr a : _attrs) {
				if (a.getName() != null) {
					w.writeAttribute(a.getName(), a.getValue(), null);
				}
			}
		}
		w.endElement("link"); //$NON-NLS-1$
		JSUtil.writeln(w);
	}

	/** The same sheet: same href and media. */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// The exact-class test keeps a subclass from equalling a plain sheet. Only stored fields
		// are compared, so a sheet whose href comes from a binding alone equals nothing but
		// itself.
		if (!(o instanceof StyleSheetResource) || o.getClass() != getClass() || _href == null) {
			return false;
		}
		StyleSheetResource r = (StyleSheetResource) o;
		return _href.equals(r._href) && ScriptResource.same(_media, r._media);
	}

	public int hashCode() {
		return _href != null ? _href.hashCode() : 0;
	}

	@Override
	public Object saveState(FacesContext context) {
		// The attribute list is saved through StateHolderUtil. restoreState hands index 4 back to
		// StateHolderUtil together with the owning component.
		return new Object[] { super.saveState(context), _href, _media, _charset, StateHolderUtil.saveList(context, _attrs) };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[]) state;
		super.restoreState(context, values[0]);
		_href = (String) values[1];
		_media = (String) values[2];
		_charset = (String) values[3];
		_attrs = StateHolderUtil.<Attr>restoreList(context, getComponent(), values[4]);
	}
}
