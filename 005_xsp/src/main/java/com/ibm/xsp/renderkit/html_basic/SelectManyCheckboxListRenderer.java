/*
 * Renders an XspSelectManyCheckbox group as a fieldset, with an optional legend, around the
 * inherited checkbox table. It skips decoding for read-only controls and chooses how posted values
 * are converted. renderBeginText opens the fieldset, the legend, the table and, for horizontal
 * layout, a row; renderEndText closes them in reverse, so both methods use the same type test and
 * the same alignVertical value. convertSelectManyValue uses the inherited conversion only when the
 * value binding's type is an array or a List; otherwise the values go through handleArrayCase as
 * Object[]. encodeEnd appends validation and dirty-state output after the group.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.xp.XspSelectManyCheckbox;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.renderkit.dojo.DojoUtil;

import java.io.IOException;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.UISelectMany;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.el.ValueBinding;
import javax.faces.model.SelectItem;

/**
 * Renderer for the <code>&lt;selectManyCheckboxList&gt;</code> element.
 * 
 */
public class SelectManyCheckboxListRenderer extends com.sun.faces.renderkit.html_basic.SelectManyCheckboxListRenderer {

    public SelectManyCheckboxListRenderer() {
    	super();
    }

	// a control shown read-only (a document opened for reading) takes no posted value
	@Override
	public void decode(FacesContext context, UIComponent component) {
		if(!ReadOnlyAdapterRenderer.isReadOnly(context, component)) {
			super.decode(context, component);
		}
	}

    @Override
    public void encodeEnd(FacesContext context, UIComponent component)
            throws IOException {
        
    	// A hidden component gets neither the group markup nor the validation and dirty-state
    	// output.
    	if(!component.isRendered()) {
    		return;
    	}
        super.encodeEnd(context, component);
       
        // This output is written after super.encodeEnd, so it follows the group; the casts require
        // the component to be a UIInput.
        InputRendererUtil.encodeValidation(context, context.getResponseWriter(),
        		(UIInput) component);
        InputRendererUtil.encodeDirtyState(context, context.getResponseWriter(),
        		(UIInput) component);
    }

	// JSF 1.1 converts only for an array or list model type; a document item reports the type of
	// its (first) value or none, so its values go as an array, as for a control with no binding
	@Override
	public Object convertSelectManyValue(FacesContext context, UISelectMany component, String[] values) {
		// For example, a binding typed String[] or ArrayList uses super, while a binding that
		// reports String, or no binding at all, goes through handleArrayCase with Object[].class.
		return isListType(context, component) ? super.convertSelectManyValue(context, component, values) : handleArrayCase(context, component, Object[].class, values);
	}
	static boolean isListType(FacesContext context, UISelectMany component) {
		ValueBinding vb = component.getValueBinding("value"); //$NON-NLS-1$
		// getType is evaluated against the given context, and a null type counts as not a list.
		Class<?> type = vb!=null ? vb.getType(context) : null;
		// isArray accepts any array type, and isAssignableFrom accepts List and every List
		// implementation.
		return type!=null && (type.isArray() || List.class.isAssignableFrom(type));
	}
	
	protected boolean isUseInputId(FacesContext context, UIComponent component, SelectItem curItem) {
    	// Always enable here.
		return true;
	}

	protected boolean isUseLabelFor(FacesContext context, UIComponent component, SelectItem curItem) {
    	// Always enable here.
		return true;
	}

/**
     * Extend to override and make correct choice.
     * 
     * If property is set, then prefix checkbox line with one space.
     */
	protected void renderOptionLabelText(FacesContext context, UIComponent component,
			SelectItem curItem) throws IOException {
				
		ResponseWriter writer = context.getResponseWriter();
		// label text can be null.
		String labelText = curItem.getLabel();
		// A null label writes nothing, including the prefix space.
		if (labelText != null) {
	        /* A property needs to be set to output the space between the checkbox 
	         * and the label.
	         */
	        FacesContextEx contextEx = (FacesContextEx) context;

	        // The cast above requires a FacesContextEx. Only the exact string "true" adds the
	        // space: label "Red" becomes " Red", while "TRUE" or an unset property gives "Red".
	        String option = contextEx.getProperty("xsp.checkboxgroup.item.label.prefixSpace");
	        if ("true".equals(option)) {
	        	writer.writeText(" ", null);
	        }
			writer.writeText(labelText, "label");
			
		}
	}
    
    protected void renderBeginText(
            UIComponent component, int border, boolean alignVertical, 
            FacesContext context, boolean outer) throws IOException {

        // Only XspSelectManyCheckbox groups get the fieldset wrapper, and renderEndText closes
        // it only for them.
        XspSelectManyCheckbox checkboxGroup = (component instanceof XspSelectManyCheckbox) ? 
        	(XspSelectManyCheckbox) component : null;
        if (checkboxGroup != null) {
        	
            ResponseWriter writer = context.getResponseWriter();
            
            String accesskey = checkboxGroup.getAccesskey();
            String dir = checkboxGroup.getDir();
            String lang = checkboxGroup.getLang();
            String role = checkboxGroup.getRole();
            String style = checkboxGroup.getStyle();
            String styleClass = checkboxGroup.getStyleClass();
            String title = checkboxGroup.getTitle();
            String legend = checkboxGroup.getLegend();
            
            // Every attribute follows startElement before the legend child starts, because the
            // writer only takes attributes until content is written; the attrs entries are placed
            // before the legend for the same reason.
            writer.startElement("fieldset", component);
            DojoUtil.addDojoAttributes(context, checkboxGroup);
            String clientId = checkboxGroup.getClientId(context);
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
            // aria-required and aria-invalid come from isRequired and isValid, so a group that
            // failed validation on this request is marked invalid.
            if (checkboxGroup.isRequired()) {
            	writer.writeAttribute("aria-required", "true", null);
            }
            if (!checkboxGroup.isValid()) {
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
                // The property is looked up only for a FacesContextEx; for any other context the
                // trigger stays null.
                onchangeTrigger = contextEx.getProperty("xsp.client.script.radioCheckbox.ie.onchange.trigger");
            }
            // The attribute is written for any value other than "late-onblur"; an unset property,
            // or one set to "late-onblur", writes nothing.
            if (onchangeTrigger != null && !"late-onblur".equals(onchangeTrigger)) { 
                writer.writeAttribute("onchangeTrigger", onchangeTrigger, null);
            }
            
            // checkboxGroup is passed without an instanceof test, so XspSelectManyCheckbox must
            // satisfy encodeAttrs's parameter type; the entries land after the standard fieldset
            // attributes.
            AttrsUtil.encodeAttrs(context, writer, checkboxGroup);
            
            // An empty or null legend writes no legend; title appears only on the legend, never on
            // the fieldset.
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
                // writeText escapes the legend, which follows the single leading space.
                writer.writeText(legend, "legend");
                writer.endElement("legend");
            }
            
            writer.startElement("table", component);
            // Role presentation marks the table as layout, leaving the fieldset and legend as the
            // group structure.
            writer.writeAttribute("role", "presentation", null);
            
            // Integer.MIN_VALUE means unset: a border of 0 writes border="0", and MIN_VALUE writes
            // no border attribute.
            if (Integer.MIN_VALUE != border) {
            	writer.writeAttribute("border", Integer.toString(border), "border");    
            }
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
    	// The result depends only on the read-only check for the current FacesContext; the
    	// component's disabled setting is not read here.
    	boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(FacesContext.getCurrentInstance(), component);
    	  return readonly;

	}
	
    protected void renderEndText(UIComponent component, boolean alignVertical, FacesContext context, boolean outerTable) throws IOException {
      	
    	ResponseWriter writer = context.getResponseWriter();
    	// This is the same type test as in renderBeginText, so only what that method opened is
    	// closed.
    	if (!(component instanceof XspSelectManyCheckbox)) {
    	    return;
    	}

    	// Horizontal layout: close the row
    	if (!alignVertical) {
    	    // This closes the row opened for horizontal layout; alignVertical must match the value
    	    // given to renderBeginText.
    	    writer.endElement("tr");
    	    writer.writeText("\n", null);    		
    	}
    
    	// Elements close innermost first: the table, then the fieldset.
    	writer.endElement("table");  
    	writer.endElement("fieldset");
    }
}
