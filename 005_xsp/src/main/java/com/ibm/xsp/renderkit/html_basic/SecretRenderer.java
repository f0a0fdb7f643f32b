package com.ibm.xsp.renderkit.html_basic;

import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Renders a <code>&lt;input type="password"/&gt;</code> element.
 */
public class SecretRenderer extends com.sun.faces.renderkit.html_basic.SecretRenderer {

    public SecretRenderer() {
        super();
    }

    // The autocomplete and role values come from the component when it is an
    // XspInputText, otherwise from the component attributes.
    protected void writeCustomAttributes(ResponseWriter writer, UIComponent component)
            throws IOException {
        
        FacesContext context = FacesContext.getCurrentInstance();
        XspInputText tcomponent = (component instanceof XspInputText) ? (XspInputText) component : null;

        String attValue = null;
        if (tcomponent != null) {
            // This is rendered from XPages markup
            attValue = tcomponent.getAutocomplete();
        }
        else {
            // This is rendered from JSF markup
            attValue = (String)component.getAttributes().get("autocomplete");
        }
        // Only "off" is passed through; any other autocomplete value is dropped.
        if (attValue != null && "off".equals(attValue)) { //$NON-NLS-1$
            writer.writeAttribute("autocomplete", "off", "autocomplete"); //$NON-NLS-1$ //$NON-NLS-2$
        }  
        
        if (tcomponent != null) {
            // This is rendered from XPages markup
            attValue = tcomponent.getRole();
        }
        else {
            // This is rendered from JSF markup
            attValue = (String)component.getAttributes().get("role");
        }
        // An empty role is still written out.
        if (attValue != null) {
            writer.writeAttribute("role", attValue, "role"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // Check for readonly state, while account for ReadOnlyAdapterRenderer
        boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(context, component);
        // The readonly attribute is added only when the adapter reports read-only and the
        // component is not itself readonly, so it is never written twice.
        if (readonly && (tcomponent == null || !tcomponent.isReadonly())) { 
        	// Only override readonly when readonly but the component is not actually readonly
        	writer.writeAttribute("readonly", "readonly", "readonly"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        if (tcomponent != null && tcomponent.isRequired()) {
    	    /*
    	     * Add automatic support for aria-required.
    	     */
            writer.writeAttribute("aria-required", "true", null);
        }
        
        if (tcomponent != null && !tcomponent.isValid()) {
    	    /*
    	     * Add automatic support for aria-invalid.
    	     */
            writer.writeAttribute("aria-invalid", "true", null);
        }
        
        // The attrs entries are written after the ones above.
        if (component instanceof FacesAttrsObject) {
            FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
            AttrsUtil.encodeAttrs(context, writer, attrsHolder);                
        }
    }
}
