package com.ibm.xsp.renderkit.html_extended;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.servlet.ServletRequest;

import com.ibm.xsp.component.UIFileuploadEx;
import com.ibm.xsp.http.IUploadedFile;

/**
 * Renders the file upload control as a file input. The multipart request (see
 * FileUploadRequestWrapper) maps the field of the control to its uploaded file, which becomes the
 * submitted value that UIFileuploadEx checks and stores.
 */
public class FileUploadRenderer extends HtmlBasicRenderer {

	@Override
	public void decode(FacesContext context, UIComponent component) {
		Object request = context.getExternalContext().getRequest();
		// Other request types never set a submitted value.
		if(request instanceof ServletRequest) {
			Object file = ((ServletRequest)request).getParameterMap().get(component.getClientId(context));
			// A parameter value that is not an uploaded file leaves the submitted value unset.
			if(file instanceof IUploadedFile) {
				((UIInput)component).setSubmittedValue(file);
			}
		}
	}

	@Override
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		if(!component.isRendered()) {
			return;
		}
		ResponseWriter w = context.getResponseWriter();
		String id = component.getClientId(context);
		w.startElement("input", component); //$NON-NLS-1$
		w.writeAttribute("type", "file", null); //$NON-NLS-1$ //$NON-NLS-2$
		w.writeAttribute("id", id, "id"); //$NON-NLS-1$ //$NON-NLS-2$
		// The name is the client id, which is the key decode reads back from the parameter map.
		w.writeAttribute("name", id, null); //$NON-NLS-1$
		writeAttribute(w, component, UIFileuploadEx.ACCEPT_ATTR);
		writeAttribute(w, component, "style"); //$NON-NLS-1$
		// The styleClass property is written as "class", skipped when unset.
		writeAttribute(w, "class", component.getAttributes().get("styleClass"), "styleClass"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		w.endElement("input"); //$NON-NLS-1$
	}
}
