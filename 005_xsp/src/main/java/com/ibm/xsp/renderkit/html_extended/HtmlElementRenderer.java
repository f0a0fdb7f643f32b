package com.ibm.xsp.renderkit.html_extended;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * Renders the plain tag components (div, span, paragraph, line break, table cell) as the element
 * their renderer type names.
 */
public class HtmlElementRenderer extends HtmlTagRenderer {

	private static final String[] ATTRS = new String[] { "title", "role", "dir", "lang" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	/**
	 * Renderer type to element name; a type not listed here renders as a div.
	 */
	private static final String[][] TAGS = {
		{ "com.ibm.xsp.Div", "div" }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "com.ibm.xsp.Span", "span" }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "com.ibm.xsp.Paragraph", "p" }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "com.ibm.xsp.LineBreak", "br" }, //$NON-NLS-1$ //$NON-NLS-2$
		{ "com.ibm.xsp.TableCell", "td" }, //$NON-NLS-1$ //$NON-NLS-2$
	};

	private static String getTag(UIComponent component) {
		for(int i=0; i<TAGS.length; i++) {
			// A null renderer type matches no entry and falls back to "div".
			if(TAGS[i][0].equals(component.getRendererType())) {
				return TAGS[i][1];
			}
		}
		return "div"; //$NON-NLS-1$
	}

	@Override
	public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
		// Begin and end both derive the tag from the renderer type, so the closing tag matches the
		// opening one.
		encodeBegin(context, component, getTag(component), ATTRS);
	}

	@Override
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		encodeEnd(context, component, getTag(component));
	}
}
