package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

/**
 * Renders the value of an input as read-only text: an element (see {@link #getElement()}) holding
 * the converted value. The element carries the client id when the page author named the
 * component.
 */
public class ReadOnlyValueRenderer extends Renderer {

    @Override
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        if(!component.isRendered()) {
            return;
        }
        ResponseWriter writer = context.getResponseWriter();
        String element = getElement();
        writer.startElement(element, component);
        String id = component.getId();
        // An id generated with UNIQUE_ID_PREFIX is not written, so such an element cannot be found
        // by its client id.
        if(id!=null && !id.startsWith(javax.faces.component.UIViewRoot.UNIQUE_ID_PREFIX)) {
            writer.writeAttribute("id", component.getClientId(context), "id"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // This runs after startElement and before endElement. Its attributes must be written
        // before any text, so overrides must keep that order.
        encodeValue(context, component);
        writer.endElement(element);
    }

    /**
     * Writes the style attributes of the component on the element, then the value as text.
     */
    protected void encodeValue(FacesContext context, UIComponent component) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        String style = (String)component.getAttributes().get("style"); //$NON-NLS-1$
        if(StringUtil.isNotEmpty(style)) {
            writer.writeAttribute("style", style, "style"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String styleClass = (String)component.getAttributes().get("styleClass"); //$NON-NLS-1$
        if(StringUtil.isNotEmpty(styleClass)) {
            writer.writeAttribute("class", styleClass, "styleClass"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String text = encodeText(context, component);
        // A null or empty text leaves the element with no content.
        if(StringUtil.isNotEmpty(text)) {
            writer.writeText(text, "value"); //$NON-NLS-1$
        }
    }

    /**
     * The value of the component converted to a string.
     */
    protected String encodeText(FacesContext context, UIComponent component) {
        // Subclasses override this to change how the value is shown.
        return FacesUtil.convertValue(context, component);
    }

    /**
     * The same element name is used for both the start and the end tag, so an override must return
     * a stable value.
     */
    protected String getElement() {
        return "span"; //$NON-NLS-1$
    }
}
