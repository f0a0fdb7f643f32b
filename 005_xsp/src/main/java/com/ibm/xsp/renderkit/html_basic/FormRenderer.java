package com.ibm.xsp.renderkit.html_basic;

import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.application.UniqueViewIdManager;
import com.ibm.xsp.component.UIFileuploadEx;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;
import java.util.Iterator;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import com.sun.faces.util.Util;

/**
 * Form of a page, posted back to the URL that requested the page (its query string included): a
 * form holding a file upload control sends its fields as multipart data, and the hidden fields
 * read back by the runtime are written before its end: the id of the view instance ($$viewid),
 * the client id of the control firing an event and the value it submits.
 */
public class FormRenderer extends com.sun.faces.renderkit.html_basic.FormRenderer {

	@Override
	@SuppressWarnings("unchecked")
	public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
		// Nothing is written for a form that is not rendered; encodeEnd skips the hidden fields in
		// that case too.
		if(!component.isRendered()) {
			return;
		}
		if(hasFileUpload(component)) {
			// Stored in the attribute map before the pass-through attributes are written below, so
			// it must stay ahead of that call.
			component.getAttributes().put("enctype", "multipart/form-data"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The page posts back to the URL that requested it, with the parameters its data sources read
		UIViewRoot root = context.getViewRoot();
		String action = context.getApplication().getViewHandler().getActionURL(context, root.getViewId());
		// A plain view root gives an empty URL, so no query string is appended to the action.
		String url = root instanceof UIViewRootEx ? ((UIViewRootEx)root).getRequestUrl() : ""; //$NON-NLS-1$
		ResponseWriter w = context.getResponseWriter();
		w.startElement("form", component); //$NON-NLS-1$
		w.writeAttribute("id", component.getClientId(context), "clientId"); //$NON-NLS-1$ //$NON-NLS-2$
		w.writeAttribute("method", "post", null); //$NON-NLS-1$ //$NON-NLS-2$
		w.writeAttribute("action", context.getExternalContext().encodeActionURL(url.indexOf('?')>=0 ? action+url.substring(url.indexOf('?')) : action), null); //$NON-NLS-1$ //$NON-NLS-2$
		String styleClass = (String)component.getAttributes().get("styleClass"); //$NON-NLS-1$
		if(styleClass!=null) {
			w.writeAttribute("class", styleClass, "styleClass"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Util.renderPassThruAttributes(w, component);
		w.writeText("\n", null); //$NON-NLS-1$
	}

	@Override
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		if(component.isRendered()) {
			// These fields must be written before super.encodeEnd, which ends the form element
			// started in encodeBegin.
			writeHidden(context, AjaxUtil.AJAX_VIEWID, UniqueViewIdManager.getUniqueViewId(context.getViewRoot()));
			writeHidden(context, FacesUtil.HIDDEN_FIELD_ID, ""); //$NON-NLS-1$
			// the value read by DirtySaveAction
			writeHidden(context, "$$xspsubmitvalue", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// This is called even for a form that is not rendered.
		super.encodeEnd(context, component);
	}

	private static void writeHidden(FacesContext context, String name, String value) throws IOException {
		ResponseWriter w = context.getResponseWriter();
		// A null component ties the input to no component.
		w.startElement("input", null); //$NON-NLS-1$
		w.writeAttribute("type", "hidden", null); //$NON-NLS-1$ //$NON-NLS-2$
		w.writeAttribute("name", name, null); //$NON-NLS-1$
		w.writeAttribute("value", value, null); //$NON-NLS-1$
		w.endElement("input"); //$NON-NLS-1$
	}

	/**
	 * The search is recursive over facets and children and ignores isRendered, so a hidden upload
	 * control still makes the form multipart.
	 */
	private static boolean hasFileUpload(UIComponent c) {
		if(c instanceof UIFileuploadEx) {
			return true;
		}
		for(Iterator<?> it=c.getFacetsAndChildren(); it.hasNext(); ) {
			if(hasFileUpload((UIComponent)it.next())) {
				return true;
			}
		}
		return false;
	}
}
