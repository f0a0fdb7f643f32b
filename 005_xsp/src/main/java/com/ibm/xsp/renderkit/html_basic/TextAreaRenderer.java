/*
 * Renders a JSF input component as an HTML textarea element. writeTag opens the element, calls
 * writeTagHtmlAttributes for all attributes, then writes the current value as the element body.
 * When the component is an XspInputTextarea, each attribute is read through its typed getters;
 * otherwise it is read from the generic attributes map under the same key, so any UIInput can be
 * rendered. Dojo attributes are written first, and their result decides whether an id is forced.
 * Extra attributes from a FacesAttrsObject are encoded last, after the standard ones.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.xp.XspInputTextarea;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.renderkit.dojo.DojoUtil;
import com.ibm.xsp.renderkit.dojo.FacesDojoRenderer;
import com.ibm.xsp.util.JSUtil;

import java.io.IOException;

import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class TextAreaRenderer  extends BasicInputTextRenderer implements FacesDojoRenderer  {

	public TextAreaRenderer() {
	}

	@Override
    protected String getCurrentValue(FacesContext context, UIInput uiInput) {
        return super.getCurrentValue(context, uiInput);
    }

	@Override
    protected void writeTag(FacesContext context, UIInput component, ResponseWriter writer, String currentValue) throws IOException {
        // Attributes must be written after startElement and before any body text, because the
        // ResponseWriter closes the start tag as soon as text is written.
        writer.startElement("textarea", component);
        
        // Write the HTML attributes
        writeTagHtmlAttributes(context, component, writer, currentValue);

        // Put the value on its own line
        if (StringUtil.isNotEmpty(currentValue)) {
            // HTML parsers drop one line break that directly follows the textarea start tag, so
            // emitting a newline first keeps intact a value that itself starts with a newline. A
            // null or empty value writes no body, giving an empty element.
            JSUtil.writeTextln(writer);
            // writeText escapes markup characters, so a value such as a<b is shown as literal text
            // rather than parsed as a tag.
            writer.writeText(currentValue, "value");
        }
        writer.endElement("textarea");
    }

	@Override
    protected void writeTagHtmlAttributes(FacesContext context, UIInput component, ResponseWriter writer, String currentValue) throws IOException {
        // Use the typed getters when available, else fall back to the generic attributes map
        XspInputTextarea tcomponent = (component instanceof XspInputTextarea) ? (XspInputTextarea)component : null;
        
        // dojoType stays null when the component is not a FacesDojoComponent or when DojoUtil
        // returns no type. Any non-null result forces the id to be written, so an element that
        // carries dojo attributes also carries an id.
        String dojoType = null;
        boolean forceId = false;
        if (component instanceof FacesDojoComponent) {
            dojoType = writeDojoAttributes(context, (FacesDojoComponent)component);
            if (dojoType!=null) { 
                forceId = true;
            }
        }
        
        // Write the basic attributes
        this.writeId(writer, context, component, forceId);
        // The name is the full client id, which is the key under which the browser posts the
        // textarea content with its form.
        String clientId = component.getClientId(context);
        writer.writeAttribute("name", clientId, "clientId");

        String accesskey;
        if(tcomponent!=null) {
            accesskey = tcomponent.getAccesskey();
        } else {
            accesskey = (String) component.getAttributes().get("accesskey");
        }
        if (accesskey != null) {
            writer.writeAttribute("accesskey", accesskey, "accesskey");
        }
        
        // A negative cols counts as unset and writes no attribute: cols -1 writes nothing, while
        // cols 40 writes cols="40". In the map branch a missing entry also counts as unset, and a
        // non-Integer entry throws ClassCastException at the cast.
        int cols;
        if(tcomponent!=null) {
            cols = tcomponent.getCols();
            if (cols >= 0) {
                writer.writeAttribute("cols", cols, "cols");
            }
        } else {
            Integer colsInt = (Integer) component.getAttributes().get("cols");
            if (colsInt!=null && colsInt >= 0) {
                writer.writeAttribute("cols", colsInt, "cols");
            }
        }

        String dir;
        if(tcomponent!=null) {
            dir = tcomponent.getDir();
        } else {
            dir = (String) component.getAttributes().get("dir");
        }
        if (dir != null) {
            writer.writeAttribute("dir", dir, "dir");
        }
        
        String role;
        if(tcomponent!=null) {
            role = tcomponent.getRole();
        } else {
            role = (String) component.getAttributes().get("role");
        }
        if (role != null) {
            writer.writeAttribute("role", role, "role");
        }
        
        // If the text field is required, add aria-required="true" attribute
        if(tcomponent!=null && tcomponent.isRequired() ) {
            writer.writeAttribute("aria-required", "true", null);
        }
        
        // If the text field is not valid, add aria-invalid="true" attribute
        if(tcomponent!=null && !tcomponent.isValid() ) {
            writer.writeAttribute("aria-invalid", "true", null);
        }

        // The typed branch reads a primitive boolean. The map branch treats a missing disabled
        // entry as false, so in both cases the attribute is written only when the value is true.
        if(tcomponent!=null) {
            boolean disabled = tcomponent.isDisabled();
            if (disabled) {
                writer.writeAttribute("disabled", disabled, "disabled");
            }
        } else {
            Boolean disabled = (Boolean) component.getAttributes().get("disabled");
            if (disabled!=null && disabled) {
                writer.writeAttribute("disabled", disabled, "disabled");
            }
        }

        String lang;
        if(tcomponent!=null) {
            lang = tcomponent.getLang();
        } else {
            lang = (String) component.getAttributes().get("lang");
        }
        if (lang != null) {
            writer.writeAttribute("lang", lang, "lang");
        }
        
        // Write the on** events
        String onblur;
        // Each event handler below follows the same rule: the script text is written verbatim when
        // non-null and skipped when null. An empty string is still written, as an empty attribute.
        if(tcomponent!=null) {
            onblur = tcomponent.getOnblur();
        } else {
            onblur = (String) component.getAttributes().get("onblur");
        }
        if (onblur != null) {
            writer.writeAttribute("onblur", onblur, "onblur");
        }
        String onchange;
        if(tcomponent!=null) {
            onchange = tcomponent.getOnchange();
        } else {
            onchange = (String) component.getAttributes().get("onchange");
        }
        if (onchange != null) {
            writer.writeAttribute("onchange", onchange, "onchange");
        }
        String onclick;
        if(tcomponent!=null) {
            onclick = tcomponent.getOnclick();
        } else {
            onclick = (String) component.getAttributes().get("onclick");
        }
        if (onclick != null) {
            writer.writeAttribute("onclick", onclick, "onclick");
        }
        String ondblclick;
        if(tcomponent!=null) {
            ondblclick = tcomponent.getOndblclick();
        } else {
            ondblclick = (String) component.getAttributes().get("ondblclick");
        }
        if (ondblclick != null) {
            writer.writeAttribute("ondblclick", ondblclick, "ondblclick");
        }
        String onfocus;
        if(tcomponent!=null) {
            onfocus = tcomponent.getOnfocus();
        } else {
            onfocus = (String) component.getAttributes().get("onfocus");
        }
        if (onfocus != null) {
            writer.writeAttribute("onfocus", onfocus, "onfocus");
        }
        String onkeydown;
        if(tcomponent!=null) {
            onkeydown = tcomponent.getOnkeydown();
        } else {
            onkeydown = (String) component.getAttributes().get("onkeydown");
        }
        if (onkeydown != null) {
            writer.writeAttribute("onkeydown", onkeydown, "onkeydown");
        }
        String onkeypress;
        if(tcomponent!=null) {
            onkeypress = tcomponent.getOnkeypress();
        } else {
            onkeypress = (String) component.getAttributes().get("onkeypress");
        }
        if (onkeypress != null) {
            writer.writeAttribute("onkeypress", onkeypress, "onkeypress");
        }
        String onkeyup;
        if(tcomponent!=null) {
            onkeyup = tcomponent.getOnkeyup();
        } else {
            onkeyup = (String) component.getAttributes().get("onkeyup");
        }
        if (onkeyup != null) {
            writer.writeAttribute("onkeyup", onkeyup, "onkeyup");
        }
        String onmousedown;
        if(tcomponent!=null) {
            onmousedown = tcomponent.getOnmousedown();
        } else {
            onmousedown = (String) component.getAttributes().get("onmousedown");
        }
        if (onmousedown != null) {
            writer.writeAttribute("onmousedown", onmousedown, "onmousedown");
        }
        String onmousemove;
        if(tcomponent!=null) {
            onmousemove = tcomponent.getOnmousemove();
        } else {
            onmousemove = (String) component.getAttributes().get("onmousemove");
        }
        if (onmousemove != null) {
            writer.writeAttribute("onmousemove", onmousemove, "onmousemove");
        }
        String onmouseout;
        if(tcomponent!=null) {
            onmouseout = tcomponent.getOnmouseout();
        } else {
            onmouseout = (String) component.getAttributes().get("onmouseout");
        }
        if (onmouseout != null) {
            writer.writeAttribute("onmouseout", onmouseout, "onmouseout");
        }
        String onmouseover;
        if(tcomponent!=null) {
            onmouseover = tcomponent.getOnmouseover();
        } else {
            onmouseover = (String) component.getAttributes().get("onmouseover");
        }
        if (onmouseover != null) {
            writer.writeAttribute("onmouseover", onmouseover, "onmouseover");
        }
        String onmouseup;
        if(tcomponent!=null) {
            onmouseup = tcomponent.getOnmouseup();
        } else {
            onmouseup = (String) component.getAttributes().get("onmouseup");
        }
        if (onmouseup != null) {
            writer.writeAttribute("onmouseup", onmouseup, "onmouseup");
        }
        String onselect;
        if(tcomponent!=null) {
            onselect = tcomponent.getOnselect();
        } else {
            onselect = (String) component.getAttributes().get("onselect");
        }
        if (onselect != null) {
            writer.writeAttribute("onselect", onselect, "onselect");
        }
        
        // Readonly
        boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(context, component);
        // Read-only state comes from ReadOnlyAdapterRenderer for both component kinds, not from
        // the typed getter or the map, and is written in the XHTML form readonly="readonly".
        if (readonly) {
            writer.writeAttribute("readonly", "readonly", "readonly");
        }   
        
        // rows follows the same rule as cols: a negative or missing value means unset, and zero or
        // above is written.
        int rows;
        if(tcomponent!=null) {
            rows = tcomponent.getRows();
            if (rows >= 0) {
                writer.writeAttribute("rows", rows, "rows");
            }
        } else {
            Integer rowsInt = (Integer) component.getAttributes().get("rows");
            if (rowsInt!=null && rowsInt >= 0) {
                writer.writeAttribute("rows", rowsInt, "rows");
            }
        }
        String style;
        if(tcomponent!=null) {
            style = tcomponent.getStyle();
        } else {
            style = (String) component.getAttributes().get("style");
        }
        if (style != null) {
            writer.writeAttribute("style", style, "style");
        }
        String styleClass;
        if(tcomponent!=null) {
            styleClass = tcomponent.getStyleClass();
        } else {
            styleClass = (String) component.getAttributes().get("styleClass");
        }
        // The styleClass property is written under the HTML attribute name class.
        if (styleClass != null) {
            writer.writeAttribute("class", styleClass, "class");
        }
        
        // tabindex is handled as a string, so it is written exactly as given, with no numeric
        // check.
        String tabindex;
        if(tcomponent!=null) {
            tabindex = tcomponent.getTabindex();
        } else {
            tabindex = (String) component.getAttributes().get("tabindex");
        }
        if (tabindex != null) {
            writer.writeAttribute("tabindex", tabindex, "tabindex");
        }
        
        String title;
        if(tcomponent!=null) {
            title = tcomponent.getTitle();
        } else {
            title = (String) component.getAttributes().get("title");
        }
        if (title != null) {
            writer.writeAttribute("title", title, "title");
        }     
        
        // XSP ATTRS
		// Encode the attributes
        if(component instanceof FacesAttrsObject) {
            // These extra attributes are encoded after every standard attribute, so they appear
            // last on the element.
            FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
            AttrsUtil.encodeAttrs(context,writer,attrsHolder);
        }
    }
    
    //
    // Dojo rendering
    //
    protected String writeDojoAttributes(FacesContext context, FacesDojoComponent dojoComponent) throws IOException {
        // Returns the dojo type that DojoUtil attached to the component; writeTagHtmlAttributes
        // uses a non-null result only to force the id. Because the method is protected, a subclass
        // can override it to change the dojo attributes.
        return DojoUtil.addDojoAttributes(context,dojoComponent);
    }
}
