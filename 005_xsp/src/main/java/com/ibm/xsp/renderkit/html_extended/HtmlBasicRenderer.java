package com.ibm.xsp.renderkit.html_extended;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.ValueHolder;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Runtime base of the HTML renderers, over the JSF reference one: helpers writing the id and
 * the common HTML attributes of a component read from its attribute map.
 */
public abstract class HtmlBasicRenderer extends com.sun.faces.renderkit.html_basic.HtmlBasicRenderer {

    /** The event handler attributes. */
    private static final String[] EVENT_ATTRS = {
        "onblur", "onclick", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        "onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    };

    /**
     * Writes the client id as "id" when forced (the client needs to find the element, e.g. a dojo
     * widget) or when the page author named the component.
     */
    protected void writeId(ResponseWriter writer, FacesContext context, UIComponent component, boolean forceId) throws IOException {
        // Without forceId, the superclass's shouldWriteIdAttribute decides.
        if(forceId || shouldWriteIdAttribute(component)) {
            writer.writeAttribute("id", component.getClientId(context), "id"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Writes the component attribute of that name, unless it is unset (null, empty, or
     * Integer.MIN_VALUE for a number).
     */
    protected void writeAttribute(ResponseWriter writer, UIComponent component, String name) throws IOException {
        writeAttribute(writer, name, component.getAttributes().get(name), name);
    }

    /**
     * Writes the attribute unless the value is unset (null, empty, or Integer.MIN_VALUE).
     */
    protected void writeAttribute(ResponseWriter writer, String name, Object value, String property) throws IOException {
        // "".equals matches only an empty String; other empty values are still written.
        if(value==null || "".equals(value)) { //$NON-NLS-1$
            return;
        }
        // Integer.MIN_VALUE marks an unset int property. Only an Integer is tested, so a Long or
        // the string "-2147483648" is written.
        if(value instanceof Integer && ((Integer)value).intValue()==Integer.MIN_VALUE) {
            return;
        }
        writer.writeAttribute(name, value, property);
    }

    /**
     * Writes name="name" when the component attribute is true (Boolean or "true").
     */
    protected void writeBooleanAttribute(ResponseWriter writer, UIComponent component, String name) throws IOException {
        Object value = component.getAttributes().get(name);
        // Only Boolean.TRUE or the exact string "true" writes the attribute, for example
        // disabled="disabled"; anything else writes nothing.
        if(Boolean.TRUE.equals(value) || "true".equals(value)) { //$NON-NLS-1$
            writer.writeAttribute(name, name, name);
        }
    }

    /**
     * Writes the event handler attributes and the style attributes.
     */
    protected void encodeHtmlAttributes(ResponseWriter writer, UIComponent component) throws IOException {
        encodeHtmlAttributes(writer, component, true);
    }

    /**
     * Writes the event handler attributes, and the style attributes when writeStyle is set.
     */
    protected void encodeHtmlAttributes(ResponseWriter writer, UIComponent component, boolean writeStyle) throws IOException {
        // The attributes are written in the order of EVENT_ATTRS; unset ones are skipped.
        for(int i=0; i<EVENT_ATTRS.length; i++) {
            writeAttribute(writer, component, EVENT_ATTRS[i]);
        }
        if(writeStyle) {
            encodeHtmlStyleAttributes(writer, component);
        }
    }

    /**
     * Writes "style" and, from the styleClass property, "class".
     */
    protected void encodeHtmlStyleAttributes(ResponseWriter writer, UIComponent component) throws IOException {
        // These use the same unset rules as writeAttribute, so an empty style or class is not
        // written.
        writeAttribute(writer, "style", component.getAttributes().get("style"), "style"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        writeAttribute(writer, "class", component.getAttributes().get("styleClass"), "styleClass"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Writes the boolean state attributes: disabled and readonly.
     */
    protected void encodeBooleanAttributes(ResponseWriter writer, UIComponent component) throws IOException {
        writeBooleanAttribute(writer, component, "disabled"); //$NON-NLS-1$
        writeBooleanAttribute(writer, component, "readonly"); //$NON-NLS-1$
    }

    /**
     * Writes the keyboard focus attribute: accesskey.
     */
    protected void encodeFocusAttributes(ResponseWriter writer, UIComponent component) throws IOException {
        writeAttribute(writer, component, "accesskey"); //$NON-NLS-1$
    }

    /**
     * Finds the component named by a "for" attribute, searched from the component.
     */
    protected UIComponent getFor(FacesContext context, UIComponent component, String forValue) {
        // This takes its arguments in a different order from getForComponent.
        return getForComponent(context, forValue, component);
    }

    /**
     * The value of a value holder, else null; the reference renderer's encodeEnd reads it through
     * getCurrentValue for the renderers that do not write their own end.
     */
    @Override
    protected Object getValue(UIComponent component) {
        // A component that is not a ValueHolder has no value and gets null.
        return component instanceof ValueHolder ? ((ValueHolder)component).getValue() : null;
    }
}
