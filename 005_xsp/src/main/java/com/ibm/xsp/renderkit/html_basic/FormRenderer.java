package com.ibm.xsp.renderkit.html_basic;

import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.application.UniqueViewIdManager;
import com.ibm.xsp.component.UIFileuploadEx;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;
import java.util.Iterator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Form of a page: a form holding a file upload control sends its fields as multipart data, and
 * the hidden fields read back by the runtime are written before its end: the id of the view
 * instance ($$viewid), the client id of the control firing an event and the value it submits.
 */
public class FormRenderer extends com.sun.faces.renderkit.html_basic.FormRenderer {

	@Override
	@SuppressWarnings("unchecked")
	public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
		if(hasFileUpload(component)) {
			component.getAttributes().put("enctype", "multipart/form-data"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		super.encodeBegin(context, component);
	}

	@Override
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		if(component.isRendered()) {
			writeHidden(context, AjaxUtil.AJAX_VIEWID, UniqueViewIdManager.getUniqueViewId(context.getViewRoot()));
			writeHidden(context, FacesUtil.HIDDEN_FIELD_ID, ""); //$NON-NLS-1$
			// the value read by DirtySaveAction
			writeHidden(context, "$$xspsubmitvalue", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		super.encodeEnd(context, component);
	}

	private static void writeHidden(FacesContext context, String name, String value) throws IOException {
		ResponseWriter w = context.getResponseWriter();
		w.startElement("input", null); //$NON-NLS-1$
		w.writeAttribute("type", "hidden", null); //$NON-NLS-1$ //$NON-NLS-2$
		w.writeAttribute("name", name, null); //$NON-NLS-1$
		w.writeAttribute("value", value, null); //$NON-NLS-1$
		w.endElement("input"); //$NON-NLS-1$
	}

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
