/*
 * Turns a text input's request parameter into the component's submitted value, converts it to a
 * model value, and renders the input back in encodeEnd. During decode, read-only inputs are
 * skipped. The parameter keyed by the client id is used, passed through an HTML filter when the
 * component names one. If that parameter is absent, the component's default value, converted to a
 * string, is used instead. On encode, the current value is computed, the concrete subclass writes
 * the element through writeTag, and InputRendererUtil then adds validation and dirty-state output.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.FacesInputFiltering;
import com.ibm.xsp.component.UIInputEx;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.renderkit.html_extended.HtmlBasicRenderer;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.HtmlUtil;

import java.io.IOException;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

public abstract class BasicInputTextRenderer extends HtmlBasicRenderer {

	@Override
	public void decode(FacesContext context, UIComponent component) {
        // Components that are not UIInputEx get no submitted value at all.
        if(!(component instanceof UIInputEx)) {
            return;
        }
        UIInputEx uiInput = (UIInputEx)component;
        // No submitted value is set for a read-only input, so request data cannot replace its
        // value.
        if(isReadOnly(context,uiInput)) {
            return;
        }
        String clientId = uiInput.getClientId(context);
        Map<?,?> requestMap = context.getExternalContext().getRequestParameterMap();
        // The parameter name is the client id, matching the name attribute that
        // writeTagIdAttributes and the subclasses write.
        if(requestMap.containsKey(clientId)) {
            String newValue = (String) requestMap.get(clientId);
            if(component instanceof FacesInputFiltering ) {
                String filterIn = ((FacesInputFiltering)component).getHtmlFilterInName();
                if(filterIn!=null) {
                	// Filtering runs only when the component names a filter, and the cast assumes
                	// the context is a FacesContextEx.
                	newValue = ((FacesContextEx)context).filterHtml(filterIn, newValue);
                }
            }
            uiInput.setSubmittedValue(newValue);
        } else {
            // Use the default value
            Object newValue = uiInput.getDefaultValue();
            // A null default leaves the submitted value unset, so an input whose parameter was not
            // posted is treated as not submitted.
            if(newValue!= null) {
                String newValueStr = getDefaultValueAsString(context,uiInput,newValue);
                uiInput.setSubmittedValue(newValueStr);
            }
        }
	}

    /**
     * Uses only the component's own converter, not InputRendererUtil.findConverter, and falls back
     * to toString; for example, an Integer default of 5 with no converter gives "5".
     */
    private String getDefaultValueAsString(FacesContext context, UIInputEx uiInput, Object defaultValue) {
        Converter converter = uiInput.getConverter();
        String newValueStr;
        if(converter==null) {
            newValueStr = defaultValue.toString();
        } else {
            newValueStr = converter.getAsString(context, uiInput, defaultValue);
        }
        return newValueStr;
    }
    
   /**
    * Delegates the read-only decision to ReadOnlyAdapterRenderer; subclasses may override it.
    */
   protected boolean isReadOnly(FacesContext context, UIInput input) {
       return ReadOnlyAdapterRenderer.isReadOnly(context, input);
	}
    
    /**
     * Convenience form that uses the current thread's FacesContext.
     */
    protected boolean isReadOnly(UIInput input) {
        FacesContext context = FacesContext.getCurrentInstance();
        return isReadOnly(context, input);
    }

    /**
     * The cast assumes decode stored a String. When a converter is found, its getAsObject result
     * is the value, and any ConverterException propagates. With no converter, the string itself is
     * returned.
     */
    public Object getConvertedValue(FacesContext context,UIComponent component,Object submittedValue) throws ConverterException {
        // This has to be a String
        String newValue = (String) submittedValue; 
        UIInput input = (UIInput)component;
        Converter converter = InputRendererUtil.findConverter(context, input);
        if(converter!=null) {
            Object result = converter.getAsObject(context,component,newValue);
            return result;
        }
        return newValue;
    }

    ////////////////////////////////////////////////////////////////
    // Encoding
    ////////////////////////////////////////////////////////////////

	@Override
    public void encodeBegin(FacesContext context,UIComponent component)throws IOException {
    }

	/**
	 * encodeBegin and encodeChildren write nothing, so all output comes from encodeEnd.
	 */
	@Override
    public boolean getRendersChildren() {
	    return false;
    }

	@Override
    public void encodeChildren(FacesContext context,UIComponent component)throws IOException {
    }

	@Override
    public void encodeEnd(FacesContext context,UIComponent component)throws IOException {
        if(!component.isRendered()) {
            return;
        }
        ResponseWriter writer = context.getResponseWriter();
        // Nothing is written when AjaxUtil identifies the writer as its null response writer.
        if(AjaxUtil.isAjaxNullResponseWriter(writer)) {
        	return;
        }
        if(!(component instanceof UIInput)) {
            return;
        }
        UIInput uiInput = (UIInput)component;
        String currentValue = getCurrentValue(context,uiInput);
        writeTag(context,uiInput,writer,currentValue);
        // Validation and dirty-state output are written after the element has been closed by
        // writeTag.
        InputRendererUtil.encodeValidation(context,writer,uiInput);
        InputRendererUtil.encodeDirtyState(context,writer,uiInput);
	}

    protected String getCurrentValue(FacesContext context,UIInput uiInput) {
        String value = FacesUtil.convertValue(context,uiInput);
        return value;
    }
	
    /**
     * Subclasses write the whole element, using currentValue as the value shown to the user.
     */
    protected abstract void writeTag(FacesContext context,UIInput component,ResponseWriter writer,String currentValue) throws IOException;

    protected void writeTagIdAttributes(FacesContext context,UIInput component,ResponseWriter writer,String currentValue) throws IOException {
        String clientid = component.getClientId(context);
        // id
        if(HtmlUtil.isUserId(component.getId())) {
            writer.writeAttribute("id", clientid, "id");
        }
        // name
        writer.writeAttribute("name", clientid, "clientId");
    }
    /**
     * Shared attribute output for subclasses: general HTML attributes, boolean attributes, then
     * focus attributes.
     */
    protected void writeTagHtmlAttributes(FacesContext context,UIInput component,ResponseWriter writer,String currentValue) throws IOException {
        encodeHtmlAttributes(writer,component);
        encodeBooleanAttributes(writer,component);
        encodeFocusAttributes(writer,component); // focus
    }
}
