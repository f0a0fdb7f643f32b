package com.ibm.xsp.renderkit.html_extended;

import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UIComponentTag;
import com.ibm.xsp.renderkit.dojo.DojoUtil;
import com.ibm.xsp.renderkit.dojo.FacesDojoRenderer;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.util.JSUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Abstract superclass that provides utility methods for rendering tags
 * with mapped attributes.
 * 
 */
abstract public class HtmlTagRenderer extends HtmlBasicRenderer implements FacesDojoRenderer {
    /**
     * Convenience method to write start of HTML tag. This method renders the
     * "id" attribute, and then dispatches to encodeAllAttributes() method to
     * render the remaining attributes.
     * 
     * @param context
     * @param component
     * @param tag
     * @param attrs
     * @throws IOException
     */
    protected void encodeBegin(FacesContext context, UIComponent component, String tag, String[] attrs) throws IOException {
    	// Both this method and encodeEnd throw for a null context, component or writer before
    	// writing anything.
    	if (context == null || component == null)
    		throw new NullPointerException();

    	ResponseWriter w = context.getResponseWriter();

        if (w == null) {
            throw new NullPointerException();
        }
        
        // Test for Ajax Null Response
        if(AjaxUtil.isAjaxNullResponseWriter(w)){
        	// These early returns match the ones in encodeEnd, so a skipped start tag is never
        	// followed by an end tag.
        	return;
        }
        
        // If the component is not rendered, stop
        if(!component.isRendered()){
        	return;
        }

        // Get the XSP Tag component
        UIComponentTag ptag = null;
        if (component instanceof UIComponentTag)
            ptag = (UIComponentTag) component;
    
        // Start the element
        w.startElement(tag, component);
    
        // Write the id
        boolean forceId = false;
        if (ptag != null) {
            // Dojo attributes are added before writeId, because a non-null result from
            // addDojoAttributes sets forceId for the id write.
            if (DojoUtil.addDojoAttributes(context, ptag) != null)
                forceId = true;
        }
        // The id is written straight after startElement, before any other attribute.
        writeId(w, context, component, forceId);
    
        // Write component attributes.
        encodeAllAttributes(context, component, w, attrs);
        
        // Write all the additional attributes.
        if (component instanceof FacesAttrsObject) {
            FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
            // Extra attrs are written last, after the renderer's own attributes and while the
            // start tag is still open.
            AttrsUtil.encodeAttrs(context, w, attrsHolder);
        }
    }

    /**
     * This method is provided to let HTML renderer subclasses render whatever
     * attributes they want. The default implementation is to render all the
     * attributes listed, plus the HTML events.
     * 
     * @param context
     * @param component
     * @param writer
     * @param attrs
     * @throws IOException
     */
    protected void encodeAllAttributes(FacesContext context, UIComponent component, ResponseWriter writer, String attrs[]) throws IOException {
        // Write the specified attributes.
        for( int i = 0; i < attrs.length; i++ ) {
            // Attributes are written in array order, so the order of a renderer's ATTRS array is
            // the output order.
            writeAttribute( writer, component, attrs[i]);
        }
		// Write all the HTML Directive Attributes onblur, onclick, ondbclick, onfocus, onkeydown, onkeypress, onkeyup, onmousedown, onmousemove, onmouseout, onmouseover, onmouseup
        encodeHtmlAttributes(writer, component);
	}
    
    /**
     * Convenience method to write end of HTML tag. This default implementation
     * is to close the tag with an end element, write out a newline character.
     * 
     * @param context
     * @param component
     * @param tag
     * @throws IOException
     */
    protected void encodeEnd(FacesContext context, UIComponent component, String tag) throws IOException {
    	// These checks mirror encodeBegin, so an end tag is written only where a start tag was.
    	if (context == null || component == null)
    		throw new NullPointerException();
		
    	ResponseWriter writer = context.getResponseWriter();
        if (writer == null) {
            throw new NullPointerException();
        }
        
        // Test for Ajax Null Response
        if(AjaxUtil.isAjaxNullResponseWriter(writer)){
        	return;
        }
        
        // If the component is not rendered, stop
        if(!component.isRendered()){
        	return;
        }
        // End the element tag.
        writer.endElement(tag);
        
        // Add an optional newline
        JSUtil.writeTextln(writer);
    }
}
