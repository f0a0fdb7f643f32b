/*
 * Renders a messages component wrapped in a span that carries a role. encodeBegin runs the
 * superclass begin output and then opens the span. encodeEnd runs the superclass end output,
 * closes the span and marks on a FacesContextEx that an error was displayed. Both methods return
 * early when the component is not rendered or the writer is the ajax null writer, so the span's
 * open and close stay paired.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.xp.XspMessages;
import com.ibm.xsp.context.FacesContextEx;
import com.sun.faces.renderkit.html_basic.MessagesRenderer;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * XmlMessages renderer.
 */
public class MessagesRendererEx extends MessagesRenderer {

	@Override
	public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
		// Do nothing if the component is not rendered
		if(!component.isRendered()) {
			return;
		}
		XspMessages c = component instanceof XspMessages?(XspMessages)component:null;

		// Ignore ajax null render  
	    ResponseWriter writer = context.getResponseWriter();
	    // Nothing is written through the ajax null writer, and encodeEnd makes the same check, so
	    // no lone closing span is emitted.
	    if(AjaxUtil.isAjaxNullResponseWriter(writer)) {
	    	return;
	    }
		super.encodeBegin(context, component);
	    writer.startElement("span", component);
		
		// Write role attr, if no value, set "alert" to role by default
	    String role;
		if(c!=null){
			role = c.getRole();
		}else{
			role = (String)component.getAttributes().get("role");
		}
		// A null or empty role falls back to "alert", so the role attribute is always written on
		// the span.
		if(StringUtil.isEmpty(role)){
			role = "alert";
		}
		writer.writeAttribute("role", role, "role");
	}

	protected void writeCustomAttributes(ResponseWriter writer,UIComponent component) throws IOException {
		
  		String layout = (String)component.getAttributes().get("layout");
		// Only the exact value "table" adds the presentation role; "Table" or a missing layout
		// adds nothing here.
		if(layout != null && layout.equals("table")) {
			writer.writeAttribute("role", "presentation", null);
		}
		

		if(component instanceof FacesAttrsObject) {
		    FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
		    FacesContext context = FacesContext.getCurrentInstance();
			AttrsUtil.encodeAttrs(context, writer, attrsHolder);
		}
	}

	@Override
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		// Do nothing if the component is not rendered
		if(!component.isRendered()) {
			return;
		}
		// Ignore ajax null render  
	    ResponseWriter writer = context.getResponseWriter();
	    if(AjaxUtil.isAjaxNullResponseWriter(writer)) {
	    	return;
	    }
        super.encodeEnd(context, component);
        // Closes the span opened in encodeBegin; the error-displayed flag below is set only on
        // this path, never when either early return fires.
        writer.endElement("span");
	    
		// Mark that the error has been displayed
		if(context instanceof FacesContextEx) {
			((FacesContextEx)context).setErrorDisplayed(true);
		}
	}
}
