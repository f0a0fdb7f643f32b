package com.ibm.xsp.renderkit.html_extended;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

/**
 * Renders the title of a view panel: its contents in a span, placed by the view panel renderer
 * in the slot its panelPosition names.
 */
public class ViewTitleRenderer extends Renderer {

	@Override
	public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
		ResponseWriter w = context.getResponseWriter();
		w.startElement("span", component); //$NON-NLS-1$
		// The client id is the span's id, so the title can be found by it in the page.
		w.writeAttribute("id", component.getClientId(context), "id"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		// Closes the span opened in encodeBegin; the title's children render in between.
		context.getResponseWriter().endElement("span"); //$NON-NLS-1$
	}
}
