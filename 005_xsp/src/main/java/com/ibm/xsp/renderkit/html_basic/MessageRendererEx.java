package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.xp.XspMessage;
import com.ibm.xsp.context.FacesContextEx;
import com.sun.faces.renderkit.html_basic.MessageRenderer;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * XmlMessage renderer.
 */
public class MessageRendererEx extends MessageRenderer {

	@Override
	public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
		// Do nothing if the component is not rendered
		if(!component.isRendered()) {
			return;
		}
		
		// Ignore ajax null render  
		XspMessage c = component instanceof XspMessage?(XspMessage)component:null;
	    ResponseWriter writer = context.getResponseWriter();
	    // Under an ajax null writer nothing is written, not even by the superclass, so begin and
	    // end skip together and the span stays balanced.
	    if(AjaxUtil.isAjaxNullResponseWriter(writer)) {
	    	return;
	    }
		super.encodeBegin(context, component);
	    // The outer span wraps everything the superclass writes from here until encodeEnd.
	    writer.startElement("span", component);
		
	    // Write dir attribute if needed
		String dir;
		if(c!=null) {
			dir = c.getDir();
		}else{
			dir = (String)component.getAttributes().get("dir");
		}
		if(dir != null) {
			writer.writeAttribute("dir", dir,"dir");
		}
		
	    // Write role attribute, "alert" by default
		String role;
		if(c != null){
			role = c.getRole();
		}else{
			role = (String)component.getAttributes().get("role");
		}
		// Both null and empty roles fall back to "alert", so a role attribute is always written.
		if(StringUtil.isEmpty(role)){
			role = "alert";
		}
		writer.writeAttribute("role", role, "role");

	    // Encode the custom attributes
		if(component instanceof FacesAttrsObject) {
		    FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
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
	    // This must match the check in encodeBegin; otherwise the span end would be written
	    // without its start.
	    if(AjaxUtil.isAjaxNullResponseWriter(writer)) {
	    	return;
	    }

		super.encodeEnd(context, component);
		writer.endElement("span");
		
		// Mark that the error has been displayed
		if(context instanceof FacesContextEx) {
			((FacesContextEx)context).setErrorDisplayed(true);
		}
	}
	
}
