package com.ibm.xsp.resource;

import com.ibm.xsp.complex.ValueBindingObjectImpl;
import com.ibm.xsp.util.FacesUtil;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Something a page loads in its head: a script, a style sheet, a dojo module. Each resource
 * writes its own tag; rendered may be computed.
 */
public abstract class Resource extends ValueBindingObjectImpl {

	private Boolean _rendered;

	public boolean isRendered() {
		// A value set with setRendered wins over a "rendered" binding.
		if (_rendered != null) {
			return _rendered.booleanValue();
		}
		ValueBinding vb = getValueBinding("rendered"); //$NON-NLS-1$
		if (vb != null) {
			Object v = vb.getValue(getFacesContext());
			// Only a Boolean false hides the resource; null or any other value leaves it rendered.
			return v == null || !Boolean.FALSE.equals(v);
		}
		return true;
	}

	public void setRendered(boolean rendered) {
		_rendered = Boolean.valueOf(rendered);
	}

	/**
	 * The URL written for a resource path: absolute URLs are kept, paths from the root that lack
	 * the context path go through the view handler, then the URL is encoded.
	 */
	protected String encodeUrl(FacesContext context, String url) {
		if (FacesUtil.isAbsoluteUrl(url)) {
			// Absolute URLs are returned unchanged, without encodeResourceURL.
			return url;
		}
		if (url.startsWith("/")) { //$NON-NLS-1$
			String cpath = context.getExternalContext().getRequestContextPath();
			// A path already starting with the context path skips the view handler so the prefix
			// is not added twice; with "/app", "/app/x.js" is kept and "/x.js" goes through the
			// view handler.
			if (!url.startsWith(cpath)) {
				url = context.getApplication().getViewHandler().getResourceURL(context, url);
			}
		}
		return context.getExternalContext().encodeResourceURL(url);
	}

	@Override
	public Object saveState(FacesContext context) {
		// Subclasses put this array first in their own state and pass it back here on restore.
		return new Object[] { super.saveState(context), _rendered };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[]) state;
		super.restoreState(context, values[0]);
		_rendered = (Boolean) values[1];
	}
}
