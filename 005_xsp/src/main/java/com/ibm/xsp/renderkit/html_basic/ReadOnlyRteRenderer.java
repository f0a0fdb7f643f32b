/*
 * Shows a read-only rich-text value. The converted value passes through
 * ContentTypeRendererUtil.encodeHtml and is written with writer.write, which does not escape it,
 * inside a div that is opened only when a style attribute is set.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.renderkit.ContentTypeRendererUtil;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class ReadOnlyRteRenderer extends ReadOnlyValueRenderer {

    protected void encodeValue(FacesContext context, UIComponent component)
            throws IOException {
        // Empty content writes nothing at all, not even the wrapper div.
        String content = encodeText(context, component);
        if (StringUtil.isEmpty(content)) {
            return;

        }
        
        ResponseWriter writer = context.getResponseWriter();
        
        String value = null;
        String style = null;
        
        
        value = (String)component.getAttributes().get("style"); //$NON-NLS-1$
        if(!StringUtil.isEmpty(value)) {
            style = value;
            writer.startElement("div", component); //$NON-NLS-1$
            writer.writeAttribute("style", style, "style");
        }
        
        value = (String) component.getAttributes().get("styleClass"); //$NON-NLS-1$
        if (!StringUtil.isEmpty(value)) {
            writer.writeAttribute("class", value, null);
        }
        
        // Write the content
        writer.write(content);
        
        // The div is closed under the same condition that opened it, because style is only
        // assigned when the div was started.
        if(!StringUtil.isEmpty(style)) {
            writer.endElement("div"); //$NON-NLS-1$
        }
        
    }

    protected String encodeText(FacesContext context,
            UIComponent component) {
        String text = FacesUtil.convertValue(context, component);
        text = ContentTypeRendererUtil.encodeHtml(text);
        return text;
    }

    protected String getElement() {
        return "div";   //$NON-NLS-1$
    }
}
