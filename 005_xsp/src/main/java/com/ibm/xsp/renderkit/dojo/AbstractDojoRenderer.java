/*
 * Base for Dojo renderers, with a shared helper that writes client event handlers for a component.
 * Each event is a {name, script} pair. encodeEvents either writes the pairs as plain HTML
 * attributes, or for Dojo wraps each script in a generated function that an on-load script
 * attaches to the element.
 */
package com.ibm.xsp.renderkit.dojo;

import com.ibm.xsp.renderkit.html_extended.HtmlBasicRenderer;
import com.ibm.xsp.util.JavaScriptUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Base class for dojo/dijit.
 */
public abstract class AbstractDojoRenderer extends HtmlBasicRenderer {

    protected AbstractDojoRenderer() {
        super();
    }
    
    /**
     * Only the first count pairs are used. With getFromAttributes, slot 1 of each pair is
     * overwritten from the component attribute named in slot 0, so the caller's array is changed
     * and a missing attribute leaves null; null scripts are skipped in both output modes.
     */
    public static void encodeEvents(FacesContext context,ResponseWriter writer,UIComponent component,String[][] values, int count, boolean getFromAttributes, boolean writeAsDojoEvent, String clientId) throws IOException {
        if(getFromAttributes) {
			Map<String,Object> attrs = TypedUtil.getAttributes(component);
            for(int i=0; i<count; i++) {
                values[i][1]=(String)attrs.get(values[i][0]);
            }
        }
        if(!writeAsDojoEvent) {
            for(int i=0; i<count; i++) {
                if(values[i][1]!=null) {
                    String value=values[i][1];
                    String name=values[i][0];
                    // The event name serves both as the attribute name and as the component
                    // property name given to the writer.
                    writer.writeAttribute(name,value,name);
                }
            }
            
        } else {
            encodeDojoEvents(context, component, writer, clientId, values, count);
        }
        
    }
    
    private static void encodeDojoEvents(FacesContext context, UIComponent component, ResponseWriter writer, String clientId, String[][] values, int count) throws IOException {
        // Each event value is wrapped in a client-side function
        // that is attached to the element on page load
        
        StringBuilder buff = new StringBuilder();
        for(int i=0; i<count; i++) {
            if(values[i][1]!=null) {
                String[] nameAndValue = values[i];
                String eventValue=nameAndValue[1];
                String event=nameAndValue[0];
                
                // Build the js function
                String clientSideScriptName = JavaScriptUtil.startMethodJS(context, component, new StringBuilder("clientSide_").append(event).toString(), buff);
                buff.append(eventValue);
                buff.append("\n"); // When the event value ends by // comment this line is required
                JavaScriptUtil.endMethodJS(buff);
                
                // Register the javascript code to attach the event
                boolean submit=false;
                // Every handler is attached with submit off and validation mode 2, with clientId
                // given for both element arguments.
                int validationMode=2;
                JavaScriptUtil.appendAttachEvent(buff, clientId, clientId, event, clientSideScriptName, submit, validationMode);
                buff.append("\n");
                
            }
        }  
        // All functions and attachments share one buffer that is registered as a single on-load
        // script; nothing is registered when every script was null or count is zero.
        if(buff.length()==0) 
            return;
        JavaScriptUtil.addScriptOnLoad(buff.toString());
    }

}
