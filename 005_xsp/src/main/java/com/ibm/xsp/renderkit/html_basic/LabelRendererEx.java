/*
 * Renders an output label as either a span or a label element, with the component's converted
 * value as its text. encodeBegin picks the element name and stores it with
 * HtmlUtil.storeEncodeParameter. It then writes the id, the for target, the HTML and event
 * attributes, the extra attrs and the text. encodeEnd reads the stored name back so it closes the
 * same element, which makes the two calls a required pair on the same component. Both methods
 * write nothing when the component is not rendered or the writer is the AJAX null writer.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UIPanelEx;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.component.xp.XspOutputLabel;
import com.ibm.xsp.renderkit.html_extended.HtmlBasicRenderer;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.HtmlUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Standard output label.
 * <p>
 * This renderer generates the following output:
 * <pre>
 * 		<span|label [idAttrs] [styleAttrs] [eventAttrs] [t:attrs]> value </span|label> 
 * </pre>
 * The value is displayed as the children of the tag.
 * </p>
 */
public class LabelRendererEx extends HtmlBasicRenderer {

    //=============================================================
    //  Render current state
    //=============================================================

    @Override
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
    	
        if(!component.isRendered()) {
            return;
        }
        ResponseWriter writer = context.getResponseWriter();
        // The AJAX null writer means this component's output is not wanted in the current partial
        // response, so nothing is started. encodeEnd makes the same check so no unmatched end tag
        // is written.
        if(AjaxUtil.isAjaxNullResponseWriter(writer)) {
            return;
        }

        XspOutputLabel xspLabel = component instanceof XspOutputLabel ? (XspOutputLabel)component : null;
        // Check if this is a span or label
        String elem = "span";
        String forValue = xspLabel!=null ? xspLabel.getFor() : (String) component.getAttributes().get("for");
        // A label element is used only when there is a for target or child content and the label
        // is not read-only. For example, for="name1" with no children gives label, but the same
        // component in a read-only view gives span.
        if((forValue!=null||component.getChildCount()!=0)&&!isReadOnly(context,component,xspLabel)) {
        		elem = "label";
        } 
        // Start the element
        writer.startElement(elem,component);
        // The chosen element name must be stored because encodeEnd runs separately and has to
        // close the same element.
        HtmlUtil.storeEncodeParameter(context,component,"elem",elem);
        
        // Value of ID attribute
        HtmlUtil.writeIdAttribute(context, component);
        
        // Output the "for" attribute, if applicable 
        if(forValue!=null) {
        		// The for attribute is only valid on label, so a span never gets one even when
        		// forValue is set.
        		if(StringUtil.equals(elem,"label")) {
	            UIComponent forComponent = getFor(context, component, forValue);
	            String forClientId = null;
	            // When getFor finds no component, the id is built by hand from the naming
	            // container. For example, container "view:_id1" and for "name1" give
	            // "view:_id1:name1". Without a naming container, no for attribute is written.
	            if(forComponent==null) {
                    UIComponent namingContainer =  (UIComponent)FacesUtil.getNamingContainer(component);
                    if(namingContainer!=null) {
                        forClientId = namingContainer.getClientId(context)+":"+forValue;
                    }
	            } else {
	                forClientId = forComponent.getClientId(context);
	            }
	            if(forClientId!=null) {
		            writer.writeAttribute("for", forClientId, "for");
		        }
        		}
        }
        
        // Additional attributes
        writeTagHtmlAttributes(context,component,xspLabel,writer);

		// Attributes
		if(component instanceof FacesAttrsObject) {
            FacesAttrsObject attrsHolder = (FacesAttrsObject) component;
            AttrsUtil.encodeAttrs(context, writer, attrsHolder);
		}
        
		// Output the label, if it exists        
        String value = FacesUtil.convertValue(context, component);
        // The converted value is written as escaped text, and a null or empty result writes no
        // text.
        if(StringUtil.isNotEmpty(value)) {
        		writer.writeText(value, "text");
        }        			
    }

	/**
	 * Check if the component is read-only.
	 * Check global read-only and read-only in the container children
	 */
	private boolean isReadOnly(FacesContext context,UIComponent component,XspOutputLabel tcomponent) {
		// Check if the view is read-only
        UIViewRoot viewRoot = context.getViewRoot();
        // A read-only view overrides everything else and makes the label read-only.
        if(viewRoot instanceof UIViewRootEx && ((UIViewRootEx)viewRoot).isReadonly()) {
        		return true;
        }
        // Check if any of the parents is a read-only panel
        UIComponent c = component;
        // The walk starts at the component itself and climbs to the root. Any UIPanelEx on the way
        // with readonly set makes the label read-only.
        while(c!=null) {
        		if(c instanceof UIPanelEx && ((UIPanelEx)c).isReadonly()) {
        			return true;
        		}
        		c = c.getParent();
        }
        // Check the read-only flag
        boolean readonly;
        if(tcomponent!=null) {
        		readonly = tcomponent.isReadonly();
        } else {
        		Boolean readonlyObj = (Boolean) component.getAttributes().get("readonly");
        		// Reached only when neither the view nor any panel is read-only. A missing map
        		// entry counts as false.
        		readonly = readonlyObj!=null && readonlyObj;
        }
        return readonly;
    }

	/**
	 * Writes each attribute only when its value is non-null, taking it from the XspOutputLabel
	 * getter or from the attribute map. Unlike the input renderer, event handlers are written
	 * directly as plain attributes, with no dojo mode.
	 */
	private void writeTagHtmlAttributes(FacesContext context, UIComponent component, XspOutputLabel tcomponent, ResponseWriter writer) throws IOException {
		

    	// Additional attributes 
        String dir;
        if(tcomponent!=null) {
        		dir = tcomponent.getDir();
        } else {
        		dir = (String) component.getAttributes().get("dir");
        }
        if(dir!=null) {
                writer.writeAttribute("dir", dir, "dir");
        }
        
        String lang;
        if(tcomponent!=null) {
        		lang = tcomponent.getLang();
        } else {
        		lang = (String) component.getAttributes().get("lang");
        }
        if(lang!=null) {
                writer.writeAttribute("lang", lang, "lang");
        }
        
        String title;
        if(tcomponent!=null) {
        		title = tcomponent.getTitle();
        } else {
        		title = (String) component.getAttributes().get("title");
        }
        if(title!=null) {
                writer.writeAttribute("title", title, "title");
        }
        
        // Standard output
        String role = null;
        if(tcomponent!=null) {
        		role = tcomponent.getRole();
        } else {
        		role = (String) component.getAttributes().get("role");
        }
        if(role!=null) {
                writer.writeAttribute("role", role, "role");
        }
        
        String accesskey;
        if(tcomponent!=null) {
        		accesskey = tcomponent.getAccesskey();
        } else {
        		accesskey = (String) component.getAttributes().get("accesskey");
        }
        if(accesskey!=null) {
                writer.writeAttribute("accesskey", accesskey, "accesskey");
        }

        // Write the events
        String onclick;
        if(tcomponent!=null) {
        		onclick = tcomponent.getOnclick();
        } else {
        		onclick = (String) component.getAttributes().get("onclick");
        }
        if(onclick!=null) {
                writer.writeAttribute("onclick", onclick, "onclick");
        }
        
        String ondblclick;
        if(tcomponent!=null) {
        		ondblclick = tcomponent.getOndblclick();
        } else {
        		ondblclick = (String) component.getAttributes().get("ondblclick");
        }
        if(ondblclick!=null) {
            writer.writeAttribute("ondblclick", ondblclick, "ondblclick");
        }
        
        // Key events
        String onkeydown;
        if(tcomponent!=null) {
    			onkeydown = tcomponent.getOnkeydown();
        } else {
    			onkeydown = (String) component.getAttributes().get("onkeydown");
        }
        if(onkeydown!=null) {
            writer.writeAttribute("onkeydown", onkeydown, "onkeydown");
        }
        
        String onkeypress;
        if(tcomponent!=null) {
        		onkeypress = tcomponent.getOnkeypress();
        } else {
        		onkeypress = (String) component.getAttributes().get("onkeypress");
        }
        if(onkeypress!=null) {
            writer.writeAttribute("onkeypress", onkeypress, "onkeypress");
        }
        
        String onkeyup;
        if(tcomponent!=null) {
        		onkeyup = tcomponent.getOnkeyup();
        } else {
        		onkeyup = (String) component.getAttributes().get("onkeyup");
        }
        if(onkeyup!=null) {
            writer.writeAttribute("onkeyup", onkeyup, "onkeyup");
        }
		
        // Mouse events
        String onmousedown;
        if(tcomponent!=null) {
        		onmousedown = tcomponent.getOnmousedown();
        } else {
        		onmousedown = (String) component.getAttributes().get("onmousedown");
        }
        if(onmousedown!=null) {
            writer.writeAttribute("onmousedown", onmousedown, "onmousedown");
        }
        
        String onmousemove;
        if(tcomponent!=null) {
        		onmousemove = tcomponent.getOnmousemove();
        } else {
        		onmousemove = (String) component.getAttributes().get("onmousemove");
        }
        if(onmousemove!=null) {
            writer.writeAttribute("onmousemove", onmousemove, "onmousemove");
        }
        
        String onmouseout;
        if(tcomponent!=null) {
        		onmouseout = tcomponent.getOnmouseout();
        } else {
        		onmouseout = (String) component.getAttributes().get("onmouseout");
        }
        if(onmouseout!=null) {
            writer.writeAttribute("onmouseout", onmouseout, "onmouseout");
        }
        
        String onmouseover;
        if(tcomponent!=null) {
        		onmouseover = tcomponent.getOnmouseover();
        } else {
        		onmouseover = (String) component.getAttributes().get("onmouseover");
        }
        if(onmouseover!=null) {
            writer.writeAttribute("onmouseover", onmouseover, "onmouseover");
        }
        
        String onmouseup;
        if(tcomponent!=null) {
        		onmouseup = tcomponent.getOnmouseup();
        } else {
        		onmouseup = (String) component.getAttributes().get("onmouseup");
        }
        if(onmouseup!=null) {
            writer.writeAttribute("onmouseup", onmouseup, "onmouseup");
        }

        String style;
        if(tcomponent!=null) {
        		style = tcomponent.getStyle();
        } else {
        		style = (String) component.getAttributes().get("style");
        }
        if(style!=null) {
            writer.writeAttribute("style", style, "style");
        }

        String styleClass;
        if(tcomponent!=null) {
        		styleClass = tcomponent.getStyleClass();
        } else {
        		styleClass = (String) component.getAttributes().get("styleClass");
        }
        if(styleClass!=null) {
            // The styleClass property is written under the HTML name class.
            writer.writeAttribute("class", styleClass, "styleClass");
        }

    }

    /**
     * Closes the element opened by encodeBegin, using the name stored there.
     */
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        if (!component.isRendered()) {
            return;
        }
        ResponseWriter writer = context.getResponseWriter();
        if(AjaxUtil.isAjaxNullResponseWriter(writer)) {
            return;
        }
        String elem = (String)HtmlUtil.readEncodeParameter(context,component,"elem");
        // If no name was stored, the fallback is span, which matches the default element in
        // encodeBegin.
        if(StringUtil.isEmpty(elem)) {
        		elem = "span";
        }
        writer.endElement(elem);
    }
}
