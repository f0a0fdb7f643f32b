package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.xp.XspSelectOneMenu;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.renderkit.dojo.DojoUtil;
import com.ibm.xsp.util.HtmlUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * MenuRenderer renderer.
 */
public class MenuRenderer extends com.sun.faces.renderkit.html_basic.MenuRenderer {

	// a control shown read-only (a document opened for reading) takes no posted value
	@Override
	public void decode(FacesContext context, UIComponent component) {
		if(!ReadOnlyAdapterRenderer.isReadOnly(context, component)) {
			super.decode(context, component);
		}
	}

	@Override
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		// Do nothing if the component is not rendered
		if(!component.isRendered()) {
			return;
		}
		super.encodeEnd(context, component);
		// These are written after the superclass closes the select, so they come after the menu
		// markup.
		InputRendererUtil.encodeValidation(context, context.getResponseWriter(),(UIInput)component);
		InputRendererUtil.encodeDirtyState(context, context.getResponseWriter(),(UIInput)component);
	}

	public void writeCustomAttributes(ResponseWriter writer, UIComponent component) throws IOException {
		FacesContext context = FacesContext.getCurrentInstance();
		// c is null for any component that is not an XspSelectOneMenu; the role then comes from
		// the attribute map.
		XspSelectOneMenu c = component instanceof XspSelectOneMenu?(XspSelectOneMenu)component:null;

		// Test if we need to add an id. If we add a dojo attr we must alwats
		// have an id with the client id value.			
		boolean forceId = false;
		if(component instanceof FacesDojoComponent) {
			FacesDojoComponent comp = (FacesDojoComponent)component;
			// Only whether the dojo type is empty matters here. Once dojo attributes are written,
			// the element must carry its client id.
			String dojoType = DojoUtil.addDojoAttributes(context,comp);
			if(StringUtil.isNotEmpty(dojoType)) {
				forceId = true;
			}
		}
		// Encode the client id when forced and the id is not a user id
		String id = component.getId();
		if(id != null) {
			// An id the user set is kept as given; a generated id is written out as the client id.
			if(forceId && !HtmlUtil.isUserId(id)) {
				writer.writeAttribute("id", component.getClientId(context), "id");
			}
		}
        // Handle the read only mode
        boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(context, component);
        if(readonly){
            writer.writeAttribute("disabled","disabled","disabled");
        }  
        // Write role attr
        String role = "";
        if(c != null) {
            role = c.getRole();
        } else {
            role = (String)component.getAttributes().get("role");
        }
        if(StringUtil.isNotEmpty(role)){
            writer.writeAttribute("role", role, null);
        }

        // Write aria-required and aria-invalid attrs
        if(component instanceof UIInput){
            UIInput c2 = (UIInput)component;
            if(c2.isRequired()){
                writer.writeAttribute("aria-required","true",null);
            }
            if(!c2.isValid()){
                writer.writeAttribute("aria-invalid","true",null);
            }
        }
		// Component properties
		if(component instanceof FacesAttrsObject) {
		    FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
			AttrsUtil.encodeAttrs(context, writer, attrsHolder);
		}
	}
	
}
