/*
 * Renders a text input control as a single HTML input element and rejects type values that belong
 * to other input controls. writeTag drives the output in order: it opens the tag, then writes the
 * type and value, then the HTML attributes through writeTagHtmlAttributes, then the event
 * attributes through writeTagEventAttributes. Each attribute comes from the typed XspInputText
 * getter when the component is that class, and otherwise from the component's generic attribute
 * map. Subclasses change the output through two hooks. writeDojoAttributes can return a widget
 * config that forces an id. isUseDojoEvents can make the element close before its events are
 * written.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.xp.XspInputText;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.renderkit.dojo.AbstractDojoRenderer;
import com.ibm.xsp.renderkit.dojo.DojoUtil;
import com.ibm.xsp.renderkit.dojo.FacesDojoRenderer;

import java.io.IOException;

import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * XspInputText renderer.
 * <p>
 * This renderer generates the following output:
 *   <input type="text" [t:attrs] [html attributes] [events]>
 * </p>
 */
public class InputTextRenderer extends BasicInputTextRenderer implements FacesDojoRenderer {

	public static final String[] TEXT_ATTRS = {
		"maxlength",
		"size", 
	}; 
	
	/**
	 * Opens the input element before validating the type, so a rejected type throws after
	 * startElement has run. Nothing further is written in that case.
	 */
	@Override
    protected void writeTag(FacesContext context, UIInput component, ResponseWriter writer, String currentValue) throws IOException {
		writer.startElement("input", component);
		// The map branch casts whatever is stored under "type" to String, so a non-String value
		// there would fail with a ClassCastException.
		String type = component instanceof XspInputText ? ((XspInputText)component).getType(): (String)component.getAttributes().get("type");
		// A null type skips validation and becomes "text". An empty but non-null type passes
		// validateType unchanged and is written as an empty type attribute.
		if(type!=null) {
			validateType(context,component,writer,type);
		} else {
			type = "text";
		}
		writer.writeAttribute("type", type, null);
        // The value attribute is omitted for both null and empty strings, so an empty field
        // renders with no value attribute at all.
        if(StringUtil.isNotEmpty(currentValue)) {
                writer.writeAttribute("value", currentValue, "value");
        }
		writeTagHtmlAttributes(context,component,writer,currentValue);
		// When the element is closed first, the events cannot become attributes of the tag. In the
		// base class isUseDojoEvents returns false, so onclick and the other events are written
		// inside the input tag before endElement.
		boolean closeInputBeforeEvents = isUseDojoEvents(context, component);
		if(closeInputBeforeEvents) {
			writer.endElement("input");
		}
		writeTagEventAttributes(context,component,writer,currentValue,closeInputBeforeEvents);
		if(!closeInputBeforeEvents) {
			writer.endElement("input");
		}
	}		
	
	/**
	 * Check that the type is not one of the other
	 * input-x component types. 
	 */
	protected void validateType(FacesContext context, UIInput component, ResponseWriter writer, String type) {
		// Null or empty types return at once, so charAt(0) below never runs on an empty string.
		if(StringUtil.isEmpty(type)) {
			return;
		}
		String msg;
		// Switching on the first character limits each type to at most two string comparisons. For
		// example, "search" lands on 's', does not equal "submit", breaks and is accepted. "email"
		// matches no case and passes untouched.
		switch(type.charAt(0)) {
			case 'c':
				if("checkbox".equals(type)) {
					msg = ResourceHandler.getString("InputTextRenderer_UnsupportedTypeCheckbox");
					msg = StringUtil.format(msg, new Object[]{ "type=\"checkbox\"" });
					throw new FacesExceptionEx(msg);
				}
				break;
			case 'f':
				if("file".equals(type)) {
					msg = ResourceHandler.getString("InputTextRenderer_UnsupportedTypeFile");
					msg = StringUtil.format(msg, new Object[]{ "type=\"file\"" });
					throw new FacesExceptionEx(msg);
				}
				break;
			case 'h':
				if("hidden".equals(type)) {
					msg = ResourceHandler.getString("InputTextRenderer_UnsupportedTypeHidden");
					msg = StringUtil.format(msg, new Object[]{ "type=\"hidden\"" });
					throw new FacesExceptionEx(msg);
				}
				break;
			case 'p':
				if("password".equals(type)) {
					msg =  ResourceHandler.getString("InputTextRenderer_UnsupportedTypePassword");
					// The password message takes two format arguments, the type text and the
					// password="true" text, while the others take one.
					msg = StringUtil.format(msg, new Object[]{ "type=\"password\"", "password=\"true\"" });
					throw new FacesExceptionEx(msg);
				}
			// A 'p' type that is not "password" continues into this case. It then fails both the
			// radio and reset comparisons and is accepted.
			case 'r':
				if("radio".equals(type)) {
					msg = ResourceHandler.getString("InputTextRenderer_UnsupportedTypeRadio");
					msg = StringUtil.format(msg, new Object[]{ "type=\"radio\"" });
					throw new FacesExceptionEx(msg);
				} 
				if("reset".equals(type)) {
					msg = ResourceHandler.getString("InputTextRenderer_UnsupportedTypeReset");
					msg = StringUtil.format(msg, new Object[]{ "type=\"reset\"" });
					throw new FacesExceptionEx(msg);
				} 
				break;
			case 's':
				if("submit".equals(type)) {
					msg = ResourceHandler.getString("InputTextRenderer_UnsupportedTypeSubmit");
					msg = StringUtil.format(msg, new Object[]{ "type=\"submit\"" });
					throw new FacesExceptionEx(msg);
				}
				break;
		}
	}
	
	/**
	 * Writes the attributes in a fixed order: dojo attributes and id, name, the standard HTML
	 * attributes, aria flags, disabled, maxlength, readonly, size, style, class, tabindex and
	 * title. Extra attrs come last. A null value, and a negative maxlength or size, leaves the
	 * attribute out.
	 */
	@Override
	protected void writeTagHtmlAttributes(FacesContext context, UIInput component, ResponseWriter writer, String currentValue) throws IOException {
		XspInputText tcomponent = component instanceof XspInputText ? (XspInputText)component : null;
        boolean forceId = false;
        // Force the HTML id when a dojo widget is configured
        if (component instanceof FacesDojoComponent) {
            // writeDojoAttributes is called for its side effect of writing dojo attributes, and
            // also for its return value. A non-null config string means a widget will be created,
            // and the widget needs a fixed HTML id.
            String dojoConfig = writeDojoAttributes(context, (FacesDojoComponent)component);
            if (dojoConfig != null) {
                forceId = true; // needed for widget
            }
        }
        writeId(writer, context, component, forceId);
        String clientId = component.getClientId(context);
        // The name is the full client id, so the submitted form parameter is keyed by the same id
        // the component uses to decode.
        writer.writeAttribute("name", clientId, "clientId");

        String accesskey;
        if(tcomponent!=null) {
        		accesskey = tcomponent.getAccesskey();
        } else {
        		accesskey = (String) component.getAttributes().get("accesskey");
        }
        if(accesskey!=null) {
                writer.writeAttribute("accesskey", accesskey, "accesskey");
        }

        // Standard output
        String autoComplete;
        if(tcomponent!=null) {
        		autoComplete = tcomponent.getAutocomplete();
        } else {
        		autoComplete = (String) component.getAttributes().get("autocomplete");
        }
        if(autoComplete!=null) {
                // Only the exact value "off" is written. "on" or any other string produces no
                // autocomplete attribute.
                if("off".equals(autoComplete)) {
                        writer.writeAttribute("autocomplete", "off", "autocomplete");
                }
        }
        
        String dir;
        if(tcomponent!=null) {
        		dir = tcomponent.getDir();
        } else {
        		dir = (String) component.getAttributes().get("dir");
        }
        if(dir!=null) {
                writer.writeAttribute("dir", dir, "dir");
        }

        String role;
        if(tcomponent!=null) {
        		role = tcomponent.getRole();
        } else {
    			role = (String) component.getAttributes().get("role");
        }
        if(role!=null) {
                writer.writeAttribute("role", role, "role");
        }
        
        // Add required and invalid attributes
        if(tcomponent != null && tcomponent.isRequired()) {
                writer.writeAttribute("aria-required","true",null);
        }
        if (tcomponent != null && !tcomponent.isValid()) {
            writer.writeAttribute("aria-invalid","true",null);
        }

        // Disabled
        boolean disabled;
        if(tcomponent!=null) {
        		disabled = tcomponent.isDisabled();
        } else {
        		Boolean disabledObj = (Boolean) component.getAttributes().get("disabled");
        		// A missing disabled entry in the map counts as false. The map value is cast to
        		// Boolean, so it must be stored as a Boolean.
        		disabled = disabledObj!=null && disabledObj;
        }
        if(disabled) {
                writer.writeAttribute("disabled", "disabled", "disabled");
        }
        
        String lang;
        if(tcomponent!=null) {
        		lang = tcomponent.getLang();
        } else {
        		lang = (String) component.getAttributes().get("lang");
        }
        if(lang!=null) {
                writer.writeAttribute("lang", lang, "lang");
        }
        
        // Standard output
        if(tcomponent!=null) {
	        int maxlength = tcomponent.getMaxlength();
	        // A negative maxlength means unset and is skipped. For example, -1 writes nothing,
	        // while 0 is written as maxlength="0".
	        if(maxlength >= 0) {
	                writer.writeAttribute("maxlength", maxlength, "maxlength");
	        }
        } else {
        		Integer maxlength = (Integer) component.getAttributes().get("maxlength");
        		if(maxlength!=null) {
        			if(maxlength >= 0) {
    	                writer.writeAttribute("maxlength", maxlength, "maxlength");
        			}
        		}
        }

        // Read-only mode from the parent container
        boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(context, component);
        if(readonly) {
                writer.writeAttribute("readonly", "readonly", "readonly");
        }
		
        // Standard output
        if(tcomponent!=null) {
	        int size = tcomponent.getSize();
	        // Size follows the same rule as maxlength: values below zero are skipped and zero is
	        // written.
	        if(size >= 0) {
	                writer.writeAttribute("size", size, "size");
	        }
        } else {
	        Integer size = (Integer) component.getAttributes().get("size");
	        if(size!=null) {
	        	if(size >= 0) {
	                writer.writeAttribute("size", size, "size");
	        	}
	        }
        }

        String style;
        if(tcomponent!=null) {
        		style = tcomponent.getStyle();
        } else {
        		style = (String) component.getAttributes().get("style");
        }
        if(style!=null) {
                writer.writeAttribute("style", style, "style");
        }

        String styleClass;
        if(tcomponent!=null) {
        		styleClass = tcomponent.getStyleClass();
        } else {
    			styleClass = (String) component.getAttributes().get("styleClass");
        }
        if(styleClass!=null) {
            writer.writeAttribute("class", styleClass, "styleClass");
        }

        String tabindex;
        if(tcomponent!=null) {
        		tabindex = tcomponent.getTabindex();
        } else {
        		tabindex = (String) component.getAttributes().get("tabindex");
        }
        if(tabindex!=null) {
                writer.writeAttribute("tabindex", tabindex, "tabindex");
        }

        String title;
        if(tcomponent!=null) {
        		title = tcomponent.getTitle();
        } else {
			title = (String) component.getAttributes().get("title");
        }
        if(title!=null) {
                writer.writeAttribute("title", title, "title");
        }
        
		// Attributes
		if(component instanceof FacesAttrsObject) {
            FacesAttrsObject attrsHolder = (FacesAttrsObject) component;
            AttrsUtil.encodeAttrs(context, writer, attrsHolder);
		}
    }

    
    /**
     * Subclasses can override this to write dojo specific attributes.
     * @return the config string for this widget
     */
    protected String writeDojoAttributes(FacesContext context, FacesDojoComponent dojoComponent) throws IOException {
        // Returns whatever DojoUtil.addDojoAttributes returns. Subclasses overriding this must
        // return non-null only when a widget needs the forced id.
        return DojoUtil.addDojoAttributes(context, dojoComponent);
    }
    
    /**
     * Determine if the component handles any dojo events.
     * Normally only true for subclasses.
     */
    protected boolean isUseDojoEvents(FacesContext context, UIInput component) {
    		// The base renderer always returns false, so writeTag writes events as attributes of
    		// the open tag.
    		return false;
    }
    
	/**
	 * Writes events in four groups (focus/click, key, mouse, change/select) through
	 * AbstractDojoRenderer.encodeEvents, reusing one name/value array. The counter i tells
	 * encodeEvents how many leading rows are valid. The value column is filled only for
	 * XspInputText. Otherwise only names are set and getFromAttributes is passed as true.
	 */
	protected void writeTagEventAttributes(FacesContext context, UIInput component, ResponseWriter writer, String currentValue, boolean writeAsDojoEvent) throws IOException {
		XspInputText tcomponent = component instanceof XspInputText ? (XspInputText)component : null;
		// Write the events
        // Determine if an event handler will need to declare the widget ID
        String clientId = null;
        if(writeAsDojoEvent) {
            // The client id is only computed in dojo-event mode and stays null otherwise.
            clientId = component.getClientId(context);
        }
        
		boolean getFromAttributes = tcomponent == null;
        // Write each event in a group
        String [][] values = new String [5][2];
        int i = 0;
        values[i++][0] = "onfocus";
        values[i++][0] = "onblur";
        values[i++][0] = "onclick";
        values[i++][0] = "ondblclick";
        
        if(!getFromAttributes) {
        		i = 0;
            values[i++][1] = tcomponent.getOnfocus();
            values[i++][1] = tcomponent.getOnblur();
            values[i++][1] = tcomponent.getOnclick();
            values[i++][1] = tcomponent.getOndblclick();
        }
        AbstractDojoRenderer.encodeEvents(context, writer, component, values, i, getFromAttributes, writeAsDojoEvent, clientId);
        
        // Key events
        i = 0;
        values[i++][0] = "onkeydown";
        values[i++][0] = "onkeypress";
        values[i++][0] = "onkeyup";
        if(!getFromAttributes) {
    			i=0;
            values[i++][1] = tcomponent.getOnkeydown();
            values[i++][1] = tcomponent.getOnkeypress();
            values[i++][1] = tcomponent.getOnkeyup();
        }
        AbstractDojoRenderer.encodeEvents(context, writer, component, values, i, getFromAttributes, writeAsDojoEvent, clientId);
		
        // Mouse events
        i = 0;
        values[i++][0] = "onmousedown";
        values[i++][0] = "onmousemove";
        values[i++][0] = "onmouseout";
        values[i++][0] = "onmouseover";
        values[i++][0] = "onmouseup";
        if(!getFromAttributes) {
        		i=0;
	        values[i++][1] = tcomponent.getOnmousedown();
	        values[i++][1] = tcomponent.getOnmousemove();
	        values[i++][1] = tcomponent.getOnmouseout();
	        values[i++][1] = tcomponent.getOnmouseover();
	        values[i++][1] = tcomponent.getOnmouseup();
        }
        AbstractDojoRenderer.encodeEvents(context, writer, component, values, i, getFromAttributes, writeAsDojoEvent, clientId);
        
        // Action events
        i = 0;
        values[i++][0] = "onchange";
        values[i++][0] = "onselect";
        if(!getFromAttributes) {
        		i=0;
        		values[i++][1] = tcomponent.getOnchange();
        		values[i++][1] = tcomponent.getOnselect();
        }
        AbstractDojoRenderer.encodeEvents(context, writer, component, values, i, getFromAttributes, writeAsDojoEvent, clientId);
	}
}
