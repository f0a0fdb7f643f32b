/*
 * Renders an XspSelectOneRadio group as a fieldset, with an optional legend, around the inherited
 * radio table, and skips decoding when the control is shown read-only. renderBeginText opens the
 * fieldset, the legend, the table and, for horizontal layout, a row. renderEndText closes them in
 * reverse order, so both methods must apply the same type test and the same alignVertical value.
 * The other overrides make per-option choices: the read-only state stands in for disabled, each
 * label can get a leading space, and input ids and label-for are always on. After the group,
 * encodeEnd appends the validation and dirty-state output.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.xp.XspSelectOneRadio;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.renderkit.dojo.DojoUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.model.SelectItem;

/**
 * Renderer for the attribute <code>&lt;radio&gt;</code> element.
 * 
 */
public class RadioRenderer extends com.sun.faces.renderkit.html_basic.RadioRenderer {

	// a control shown read-only (a document opened for reading) takes no posted value
	@Override
	public void decode(FacesContext context, UIComponent component) {
		if(!ReadOnlyAdapterRenderer.isReadOnly(context, component)) {
			super.decode(context, component);
		}
	}

    public RadioRenderer() {
    	super();
    }

    @Override
    public void encodeEnd(FacesContext context, UIComponent component)
            throws IOException {
        
    	// A component that is not rendered gets no markup at all, including the validation and
    	// dirty-state output below.
    	if(!component.isRendered()) {
    		return;
    	}
        super.encodeEnd(context, component);
       
        // Both helpers run after super.encodeEnd, so whatever they write follows the whole radio
        // group; the casts require the component to be a UIInput.
        InputRendererUtil.encodeValidation(context, context.getResponseWriter(),
        		(UIInput) component);
        InputRendererUtil.encodeDirtyState(context, context.getResponseWriter(),
        		(UIInput) component);
    }

    protected void renderBeginText(
            UIComponent component, int border, boolean alignVertical, 
            FacesContext context, boolean outer) throws IOException {

        // Only XspSelectOneRadio groups get the fieldset, legend and table wrapper; for any other
        // component nothing is written here, and renderEndText closes nothing either.
        XspSelectOneRadio radioGroup = (component instanceof XspSelectOneRadio) ? 
        	(XspSelectOneRadio) component : null;
        if (radioGroup != null) {
        	
            ResponseWriter writer = context.getResponseWriter();
            
            String accesskey = radioGroup.getAccesskey();
            String dir = radioGroup.getDir();
            String lang = radioGroup.getLang();
            String role = radioGroup.getRole();
            String style = radioGroup.getStyle();
            String styleClass = radioGroup.getStyleClass();
            String title = radioGroup.getTitle();
            String legend = radioGroup.getLegend();
            
            // Every attribute is written right after startElement, before the legend or table
            // child starts, because the writer only takes attributes until content is written;
            // that is also why the attrs entries come before the legend.
            writer.startElement("fieldset", component);
            DojoUtil.addDojoAttributes(context, radioGroup);
            String clientId = radioGroup.getClientId(FacesContext.getCurrentInstance());
            if (clientId != null) {
                writer.writeAttribute("id", clientId, "id");
            }
            if (StringUtil.isNotEmpty(accesskey)) {
            	writer.writeAttribute("accesskey", accesskey, null);
            }
            if (StringUtil.isNotEmpty(dir)) {
            	writer.writeAttribute("dir", dir, null);
            }
            if (StringUtil.isNotEmpty(lang)) {
            	writer.writeAttribute("lang", lang, null);
            }
            if (StringUtil.isNotEmpty(role)) {
            	writer.writeAttribute("role", role, null);
            }
            // aria-required and aria-invalid mirror isRequired and isValid, so a group that failed
            // validation on this request is marked invalid for assistive technology.
            if (radioGroup.isRequired()) {
            	writer.writeAttribute("aria-required", "true", null);
            }
            if (!radioGroup.isValid()) {
            	writer.writeAttribute("aria-invalid", "true", null);
            }
            if (StringUtil.isNotEmpty(style)) {
            	writer.writeAttribute("style", style, null);
            }
            if (StringUtil.isNotEmpty(styleClass)) {
            	writer.writeAttribute("class", styleClass, null);
            }

            // IE onchange/onclick trigger.
            String onchangeTrigger = null;
            if (context instanceof FacesContextEx) {
                FacesContextEx contextEx = (FacesContextEx) context;
                // The trigger is looked up only when the context is a FacesContextEx; for any
                // other context it stays null and no attribute is written.
                onchangeTrigger = contextEx.getProperty("xsp.client.script.radioCheckbox.ie.onchange.trigger");
            }
            // Any value other than "late-onblur" is copied to an onchangeTrigger attribute; an
            // unset property, or one set to "late-onblur", writes nothing.
            if (onchangeTrigger != null && !"late-onblur".equals(onchangeTrigger)) { 
                writer.writeAttribute("onchangeTrigger", onchangeTrigger, null);
            }
            if (component instanceof FacesAttrsObject) {
                FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
                AttrsUtil.encodeAttrs(context, writer, attrsHolder);                
            }
            
            // An empty or null legend writes no legend element; the legend repeats the fieldset's
            // accesskey, dir, lang, style and class, and it is the only element here that gets
            // title.
            if (StringUtil.isNotEmpty(legend)) {
                writer.startElement("legend", component);
                if (StringUtil.isNotEmpty(accesskey)) {
                	writer.writeAttribute("accesskey", accesskey, null);
                }
                if (StringUtil.isNotEmpty(dir)) {
                	writer.writeAttribute("dir", dir, null);
                }
                if (StringUtil.isNotEmpty(lang)) {
                	writer.writeAttribute("lang", lang, null);
                }
                if (StringUtil.isNotEmpty(style)) {
                	writer.writeAttribute("style", style, null);
                }
                if (StringUtil.isNotEmpty(styleClass)) {
                	writer.writeAttribute("class", styleClass, null);
                }
                if (StringUtil.isNotEmpty(title)) {
                	writer.writeAttribute("title", title, null);
                }
                // Add space before text value
                writer.writeText(" ", null);
                // writeText escapes the legend text, so markup in it shows as text after the
                // single leading space.
                writer.writeText(legend, "legend");
                writer.endElement("legend");
            }
            
            writer.startElement("table", component);
            // Role presentation marks the table as layout only, leaving the fieldset and legend as
            // the group's structure.
            writer.writeAttribute("role", "presentation", null);
            
            // Integer.MIN_VALUE means no border was set: a border of 0 still writes border="0",
            // and only MIN_VALUE omits the attribute.
            if (Integer.MIN_VALUE != border) {
            	writer.writeAttribute("border", Integer.toString(border), "border");    
            }
            // class and style go on the table as well as on the fieldset, so a style such as a
            // margin applies to both elements.
            if (StringUtil.isNotEmpty(styleClass)) {
            	writer.writeAttribute("class", styleClass, null);
            }
            if (StringUtil.isNotEmpty(style)) {
            	writer.writeAttribute("style", style, null);
            }    
            writer.writeText("\n", null);
            
            if (!alignVertical) {
            	// The tr is closed in renderEndText.
                writer.startElement("tr", component);
                writer.writeText("\n", null);
            }
        }
    }

    /*
     * Override to account for ReadOnlyAdapterRenderer
     */
	protected boolean isInputDisabled(UIComponent component) {
    	// The result depends only on ReadOnlyAdapterRenderer.isReadOnly for the current
    	// FacesContext; the component's own disabled setting is not read here.
    	boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(FacesContext.getCurrentInstance(), component);
    	  return readonly;

	}
    
    /**
     * Extend to override and make correct choice.
     */
	protected void renderOptionLabelText(FacesContext context, UIComponent component,
			SelectItem curItem) throws IOException {
				
		ResponseWriter writer = context.getResponseWriter();
		// label text can be null.
		String labelText = curItem.getLabel();
		// A null label writes nothing, not even the optional prefix space.
		if (labelText != null) {
	        /* A property needs to be set to output the space between the radio button 
	         * and the label.
	         */
	        FacesContextEx contextEx = (FacesContextEx) context;

	        // The cast above requires a FacesContextEx. Only the exact string "true" adds the
	        // space: with label "Yes" it writes " Yes", while "TRUE" or an unset property writes
	        // "Yes".
	        String option = contextEx.getProperty("xsp.radiobuttongroup.item.label.prefixSpace");
	        if ("true".equals(option)) {
	        	writer.writeText(" ", null);
	        }
			writer.writeText(labelText, "label");
		}
	}

    protected void renderEndText(UIComponent component, boolean alignVertical, FacesContext context, boolean outerTable) throws IOException {
      	
    	ResponseWriter writer = context.getResponseWriter();
    	// This must match the type test in renderBeginText: for other components nothing was
    	// opened, so nothing is closed.
    	if (!(component instanceof XspSelectOneRadio)) {
    	    return;
    	}

    	// Horizontal layout: close the row
    	if (!alignVertical) {
    	    writer.endElement("tr");
    	    writer.writeText("\n", null);    		
    	}
    
    	// The table and fieldset are closed in reverse of their opening order in renderBeginText.
    	writer.endElement("table");  
    	writer.endElement("fieldset");
    }
    
    /**
     * Explicitly make XSP filter choice here.
     */
    protected boolean isUseInputId(FacesContext context, UIComponent component, SelectItem itm) {
    	// Always enable here.
    	return true;
    }
    
    /**
     * Explicitly make XSP filter choice here.
     */
    protected boolean isUseLabelFor(FacesContext context, UIComponent component, SelectItem itm) {
    	// Always enable here.
    	return true;
    }
}
