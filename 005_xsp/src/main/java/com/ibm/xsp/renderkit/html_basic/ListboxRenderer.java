package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UISelectOneEx;
import com.ibm.xsp.component.xp.XspSelectManyListbox;
import com.ibm.xsp.component.xp.XspSelectOneListbox;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.renderkit.dojo.DojoUtil;
import com.ibm.xsp.util.HtmlUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.UISelectMany;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * XmlListbox renderer.
 */
public class ListboxRenderer extends com.sun.faces.renderkit.html_basic.ListboxRenderer {

	// a control shown read-only (a document opened for reading) takes no posted value
	@Override
	public void decode(FacesContext context, UIComponent component) {
		if(!ReadOnlyAdapterRenderer.isReadOnly(context, component)) {
			super.decode(context, component);
		}
	}

	@Override
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
		super.encodeBegin(context, component);
	}

	@Override
	public Object convertSelectManyValue(FacesContext context, UISelectMany component, String[] values) {
		return SelectManyCheckboxListRenderer.isListType(context, component) ? super.convertSelectManyValue(context, component, values) : handleArrayCase(context, component, Object[].class, values);
	}

	@Override
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		// Do nothing if the component is not rendered
		if(!component.isRendered()) {
			return;
		}
		super.encodeEnd(context, component);
		// Validation and dirty-state output follow the closing tag that the superclass writes, so
		// they land after the listbox markup and not inside it.
		InputRendererUtil.encodeValidation(context, context.getResponseWriter(),(UIInput)component);
		InputRendererUtil.encodeDirtyState(context, context.getResponseWriter(),(UIInput)component);
	}

	public void writeCustomAttributes(ResponseWriter writer, UIComponent component) throws IOException {
		FacesContext context = FacesContext.getCurrentInstance();
		// Test if we need to add an id. If we add a dojo attr we must alwats
		// have an id with the client id value.			
		boolean forceId = false;
		if(component instanceof FacesDojoComponent) {
			FacesDojoComponent comp = (FacesDojoComponent)component;
			// The returned value is used only as a flag; a non-empty dojo type means dojo
			// attributes were written, and those need an id matching the client id.
			String dojoType = DojoUtil.addDojoAttributes(context,comp);
			if(StringUtil.isNotEmpty(dojoType)) {
				forceId = true;
			}
		}
		// Encode the client id when forced and the id is not a user id
		String id = component.getId();
		if(id != null) {
			// A user id is left alone here; only a generated id is replaced by the full client id,
			// and only when dojo attributes were added.
			if(forceId && !HtmlUtil.isUserId(id)) {
				writer.writeAttribute("id", component.getClientId(context), "id");
			}
		}

        // Handle the read only mode
        boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(context, component);
        if(readonly){
            // Read-only mode is rendered as the HTML disabled attribute, so the browser will not
            // submit the field.
            writer.writeAttribute("disabled","disabled","disabled");
        }  
        // Write role attr
        String role = "";
        // The typed role getters come first; any other component falls back to the "role"
        // attribute, which may be null and is then skipped.
        if(component instanceof XspSelectOneListbox) {
            role = ((XspSelectOneListbox)component).getRole();
        }else if(component instanceof XspSelectManyListbox) {
            role = ((XspSelectManyListbox)component).getRole();
        }else {
            role = (String)component.getAttributes().get("role");
        }
        if(StringUtil.isNotEmpty(role)){
            writer.writeAttribute("role", role, null);
        }

        // Write aria-required and aria-invalid attrs
        if(component instanceof UISelectOneEx){
            if(((UISelectOneEx)component).isRequired()){
                writer.writeAttribute("aria-required","true",null);
            }
            if(!((UISelectOneEx)component).isValid()){
                writer.writeAttribute("aria-invalid","true",null);
            }
        }
		// Component properties
		if(component instanceof FacesAttrsObject) {
		    FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
			// Custom attrs come last, after id, disabled, role and aria, so they are appended
			// after the built-in ones.
			AttrsUtil.encodeAttrs(context, writer, attrsHolder);
		}
	}
	
}
