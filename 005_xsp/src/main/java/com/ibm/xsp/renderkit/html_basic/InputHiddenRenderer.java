/*
 * Renders an input as a single hidden input element, reusing the decode and encode flow of
 * BasicInputTextRenderer. writeTag first adds any Dojo attributes and forces the id to be written
 * when some were added. It then writes the name, the ARIA required and invalid flags for
 * XspInputHidden, the value, and any extra attributes before closing the element.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.xp.XspInputHidden;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.renderkit.dojo.DojoUtil;
import com.ibm.xsp.renderkit.dojo.FacesDojoRenderer;

import java.io.IOException;

import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class InputHiddenRenderer extends BasicInputTextRenderer implements FacesDojoRenderer {
	
	@Override
    protected void writeTag(FacesContext context,UIInput component,ResponseWriter writer,String currentValue) throws IOException {
        writer.startElement("input",component);
        writer.writeAttribute("type", "hidden", null);
        XspInputHidden hiddenInput = component instanceof XspInputHidden ? (XspInputHidden)component : null;
        
        // id
        boolean forceId = false;
        if(component instanceof FacesDojoComponent) {
        	// A non-null result from DojoUtil means Dojo attributes were written, so writeId is
        	// told to output the id regardless of its form.
        	if(writeDojoAttributes(context,(FacesDojoComponent)component)!=null) {
        		forceId = true;
        	}
        }
        writeId(writer,context,component,forceId);

        String clientId = component.getClientId(context);
        // name
        writer.writeAttribute("name", clientId, "clientId");
        // Required
        if(hiddenInput!=null && hiddenInput.isRequired()) {
            writer.writeAttribute("aria-required", "true", null);
        }
        if(hiddenInput!=null && !hiddenInput.isValid()) {
            writer.writeAttribute("aria-invalid", "true", null);
        }
        // value
        // Always write the value
        if(StringUtil.isNotEmpty(currentValue)) {
            writer.writeAttribute("value", currentValue, "value");
        } else {
            writer.writeAttribute("value", "", "value");
        }

        // additional attributes if any
        if(component instanceof FacesAttrsObject) {
            FacesAttrsObject attrsHolder = (FacesAttrsObject) component;
            AttrsUtil.encodeAttrs(context,writer,attrsHolder);
        }

        writer.endElement("input");
        
    }

	/**
	 * Overridable hook that returns DojoUtil's result, which writeTag only tests for null.
	 */
	protected String writeDojoAttributes(FacesContext context,FacesDojoComponent dojoComponent) throws IOException {
		return DojoUtil.addDojoAttributes(context, dojoComponent);
	}
}
