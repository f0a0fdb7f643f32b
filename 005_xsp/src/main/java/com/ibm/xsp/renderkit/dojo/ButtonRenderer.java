/*
 * Renders a command button component as an HTML button element and turns a submitted request back
 * into an action event. Each method casts the component to XspCommandButton when it can and reads
 * properties through its typed getters; otherwise it reads the generic attribute map under the
 * same names. encodeBegin opens an optional outer span and the button tag, then writes the
 * attributes, the event handlers and an optional icon image. encodeEnd writes the label text and
 * closes the button, and closes the span only when encodeBegin stored a flag for this component.
 * The name written on the button is its client id, which decode later looks for in the request.
 */
package com.ibm.xsp.renderkit.dojo;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UICommandButton;
import com.ibm.xsp.component.xp.XspCommandButton;
import com.ibm.xsp.extsn.ExtsnLogger;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.renderkit.html_basic.HtmlRendererUtil;
import com.ibm.xsp.renderkit.html_extended.RenderUtil;
import com.ibm.xsp.resource.DojoModuleResource;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.HtmlUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.convert.Converter;
import javax.faces.event.ActionEvent;

/**
 * Renderer for XspCommandButton.
 */
public class ButtonRenderer extends AbstractDojoRenderer implements FacesDojoRenderer {

    /**
     * Descriptor for the Dojo button module, built once as a shared static constant.
     */
    public static final DojoModuleResource BUTTON_MODULE = new DojoModuleResource("dijit.form.Button");

    /*
     * (non-Javadoc)
     * 
     * @see javax.faces.render.Renderer#decode(javax.faces.context.FacesContext, javax.faces.component.UIComponent)
     */
    @Override
    public void decode(FacesContext context, UIComponent component) {
        // Both arguments are required; a null context or component fails at once with
        // NullPointerException.
        if (context == null) {
            throw new NullPointerException();
        }
        if (component == null) {
            throw new NullPointerException();
        }

        XspCommandButton button = null;
        if (component instanceof XspCommandButton) {
            button = (XspCommandButton) component;
        }

        // Reset and disabled buttons never queue an action, so the request is only inspected for
        // other types of button.
        boolean disabled = isDisabled(component, button);

        String type = getType(component, button);
        boolean reset = "reset".equalsIgnoreCase(type);

        if (!reset && !disabled) {
            Map<String, String> paramMap = TypedUtil.getRequestParameterMap(context.getExternalContext());
            String clientIdKey = component.getClientId(context);

            // A non-empty hidden field value decides alone: the button fires only if that value
            // equals its client id. For example, a value of view:_id1:b2 against client id
            // view:_id1:b1 returns without an event. Without that value, the button fires only if
            // the request carries a parameter named by its client id. A browser sends that
            // parameter for the clicked button because encodeBegin writes the client id as the
            // button's name.
            String hiddenValue = FacesUtil.getHiddenFieldValue(context);
            if (StringUtil.isNotEmpty(hiddenValue)) {
                if (!StringUtil.equals(clientIdKey, hiddenValue)) {
                    return;
                }
            } else {
                String clientid = paramMap.get(clientIdKey);
                if (clientid == null) {
                    return;
                }
            }
            // The event is only queued here; it is delivered later in the request lifecycle.
            component.queueEvent(new ActionEvent(component));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.faces.render.Renderer#encodeBegin(javax.faces.context.FacesContext, javax.faces.component.UIComponent)
     */
    @Override
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {

        if (context == null || component == null) {
            throw new NullPointerException();
        }

        ResponseWriter writer = context.getResponseWriter();
        // When the writer is the Ajax null writer, no markup is produced for this component.
        if (AjaxUtil.isAjaxNullResponseWriter(writer)) {
            return;
        }

        if (!component.isRendered()) {
            return;
        }

        XspCommandButton button = null;
        if (component instanceof XspCommandButton) {
            button = (XspCommandButton) component;
        }

        // handle the outerStyleClass
        String outer = getOuterStyleClass(component, button);
        // The span must open before the button so that it encloses it. The stored TRUE flag is
        // what encodeEnd reads to decide whether to close a span, so these two steps must stay in
        // step.
        if (outer != null) {
            // store this parameter so that we can later detect if we need to close the span
            writer.startElement("span", component);
            writer.writeAttribute("class", outer, "outerStyleClass");
            HtmlUtil.storeEncodeParameter(context, component, Boolean.TRUE);
        }

        // render the button begin
        encodeButtonBegin(context, writer, component, button);

        // handle the type
        String type = getType(component, button);
        // An untyped button is written with an explicit type of button. Without it, the browser
        // would treat the element as a submit button, which is the HTML default.
        if (type == null) {
            type = "button";
        }
        writer.writeAttribute("type", type, "type");

        String clientId = component.getClientId(context);
        // The name is the client id, so decode can find the clicked button among the request
        // parameters.
        writer.writeAttribute("name", clientId, null);

        if (isDisabled(component, button)) {
            writer.writeAttribute("disabled", "disabled", null);
        }

        // An XspCommandButton is also a UICommandButton. The plain cast is only needed when the
        // component is some other UICommandButton.
        UICommandButton cmdButton = button;
        if (button == null && component instanceof UICommandButton) {
            cmdButton = (UICommandButton) component;
        }
        boolean forceId = false;
        // dojoEnabled stays false when the component is not a UICommandButton; otherwise
        // DojoUtil.isDojoEnabled decides it. The same flag later chooses how the event handlers
        // are written.
        boolean dojoEnabled = cmdButton != null;
        if (cmdButton != null) {
            dojoEnabled = DojoUtil.isDojoEnabled(context);
            // A non-null result from addDojoAttributes forces writeId to write the id even when it
            // would otherwise be left out.
            if (dojoEnabled && DojoUtil.addDojoAttributes(context, cmdButton) != null) {
                forceId = true;
            }
        }
        // render the ID
        writeId(writer, context, component, forceId);

        // render the common attributes
        if (component instanceof FacesAttrsObject) {
            // These extra attributes come after the fixed ones, and all attributes must be written
            // before encodeIcon starts the img child element.
            FacesAttrsObject attrsHolder = (FacesAttrsObject) component;
            AttrsUtil.encodeAttrs(context, writer, attrsHolder);
        }
        // render the JS event handlers
        encodeEvents(context, writer, component, button, dojoEnabled);

        // write the icon
        encodeIcon(context, component, button, writer);
    }

    @Override
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {

        // The same null checks apply as in encodeBegin.
        if (context == null || component == null) {
            throw new NullPointerException();
        }

        ResponseWriter writer = context.getResponseWriter();
        if (AjaxUtil.isAjaxNullResponseWriter(writer)) {
            return;
        }

        XspCommandButton button = null;
        if (component instanceof XspCommandButton) {
            button = (XspCommandButton) component;
        }

        // The label is written after any icon, so the text follows the img inside the button. A
        // null value becomes empty text.
        String value = getValue(context, component, button);
        writer.writeText(value, "value");

        // This closes the button opened in encodeButtonBegin.
        writer.endElement("button");

        // If we previously wrote an outer span, then now we need to close that
        if (HtmlUtil.readEncodeParameter(context, component) != null) {
            writer.endElement("span");
        }
    }

    // =================================================================================
    // Internal tables and routines
    // ==============================================================================

    private void encodeButtonBegin(FacesContext context, ResponseWriter writer, UIComponent component, XspCommandButton button) throws IOException {

        // write the start of the button
        writer.startElement("button", component);

        // The attribute map is only consulted when the component is not an XspCommandButton.
        Map<String, Object> attrs = TypedUtil.getAttributes(component);
        boolean getFromAttributes = button == null;

        // Handle a selected subset of the common attributes - these we write in a specific order
        String accesskey = null, tabindex = null, role = null;
        // Map values are cast to String, so a non-String value under any of these keys throws
        // ClassCastException.
        if (getFromAttributes) {
            accesskey = (String) attrs.get("accesskey");
            tabindex = (String) attrs.get("tabindex");
            role = (String) attrs.get("role");
        } else {
            accesskey = button.getAccesskey();
            tabindex = button.getTabindex();
            role = button.getRole();
        }
        // A null value leaves its attribute out entirely; no empty attribute is written.
        if (accesskey != null) {
            writer.writeAttribute("accesskey", accesskey, "accesskey");
        }
        if (tabindex != null) {
            writer.writeAttribute("tabindex", tabindex, "tabindex");
        }
        if (role != null) {
            writer.writeAttribute("role", role, "role");
        }

        // Handle the other common attributes to write all the attributes in the correct place
        String dir = null, lang = null, title = null;
        if (getFromAttributes) {
            dir = (String) attrs.get("dir");
            lang = (String) attrs.get("lang");
            title = (String) attrs.get("title");
        } else {
            dir = button.getDir();
            lang = button.getLang();
            title = button.getTitle();
        }
        if (dir != null) {
            writer.writeAttribute("dir", dir, "dir");
        }
        if (lang != null) {
            writer.writeAttribute("lang", lang, "lang");
        }
        if (title != null) {
            writer.writeAttribute("title", title, "title");
        }

        // render the style
        String style = null, styleClass = null;
        if (getFromAttributes) {
            style = (String) attrs.get("style");
            styleClass = (String) attrs.get("styleClass");
        } else {
            style = button.getStyle();
            styleClass = button.getStyleClass();
        }
        if (style != null) {
            writer.writeAttribute("style", style, "style");
        }
        if (styleClass != null) {
            // styleClass goes on the button itself, while outerStyleClass went on the enclosing
            // span.
            writer.writeAttribute("class", styleClass, "styleClass");
        }

        // render the onclick
        String onclick = null;
        if (getFromAttributes) {
            onclick = (String) attrs.get("onclick");
        } else {
            onclick = button.getOnclick();
        }
        if (onclick != null) {
            // onclick is written here as a plain attribute rather than going through the event
            // overload with the other handlers.
            writer.writeAttribute("onclick", onclick, "onclick");
        }
    }

    /**
     * Writes focus, key and mouse handlers in three groups of name and handler pairs. Each group
     * is handed to the inherited overload along with how many rows are filled.
     */
    private void encodeEvents(FacesContext context, ResponseWriter writer, UIComponent component, XspCommandButton button, boolean writeAsDojoEvent)
            throws IOException {

        // A dojo event (when supported) should pass the id of the component as the first
        // parameter, so get it here.
        String clientId = null;
        // The client id is only looked up when handlers are written as Dojo events, which pass it
        // as their first parameter. Otherwise it stays null.
        if (writeAsDojoEvent) {
            clientId = component.getClientId(context);
        }

        boolean getFromAttributes = button == null;

        int index = 0;
        // Column 0 holds the event name and column 1 holds the handler script. Five rows cover the
        // largest group, and the array is reused for each group.
        String[][] values = new String[5][2];

        values[index++][0] = "onfocus";
        values[index++][0] = "onblur";
        values[index++][0] = "ondblclick";

        // When the button is null, column 1 is never filled, so every handler passed is null and
        // the overload is told to read from attributes. In both cases index ends at the group
        // size, here 3.
        if (!getFromAttributes) {
            index = 0;
            values[index++][1] = button.getOnfocus();
            values[index++][1] = button.getOnblur();
            values[index++][1] = button.getOndblclick();
        }

        // index limits the rows used: 3 here, 3 for the key group and 5 for the mouse group. This
        // keeps leftover rows from an earlier group from being written.
        encodeEvents(context, writer, component, values, index, getFromAttributes, writeAsDojoEvent, clientId);

        // Resetting index lets the key group overwrite rows 0 to 2 of the focus group.
        index = 0;

        values[index++][0] = "onkeydown";
        values[index++][0] = "onkeypress";
        values[index++][0] = "onkeyup";

        if (!getFromAttributes) {
            index = 0;
            values[index++][1] = button.getOnkeydown();
            values[index++][1] = button.getOnkeypress();
            values[index++][1] = button.getOnkeyup();
        }

        encodeEvents(context, writer, component, values, index, getFromAttributes, writeAsDojoEvent, clientId);

        index = 0;

        values[index++][0] = "onmousedown";
        values[index++][0] = "onmousemove";
        values[index++][0] = "onmouseout";
        values[index++][0] = "onmouseover";
        values[index++][0] = "onmouseup";

        if (!getFromAttributes) {
            index = 0;
            values[index++][1] = button.getOnmousedown();
            values[index++][1] = button.getOnmousemove();
            values[index++][1] = button.getOnmouseout();
            values[index++][1] = button.getOnmouseover();
            values[index++][1] = button.getOnmouseup();
        }

        encodeEvents(context, writer, component, values, index, getFromAttributes, writeAsDojoEvent, clientId);
    }

    protected void encodeIcon(FacesContext context, UIComponent component, XspCommandButton button, ResponseWriter writer) throws IOException {

        // get the icon
        String icon = button != null ? button.getIcon() : (String) component.getAttributes().get("icon");
        if (icon == null) {
            return;
        }
        // The configured icon path is turned into an image URL before it is written.
        icon = HtmlRendererUtil.getImageURL(context, icon);

        writer.startElement("img", component);
        // writeURIAttribute is used because src holds a URL rather than plain text.
        writer.writeURIAttribute("src", icon, "icon");

        String iconAlt = button != null ? button.getIconAlt() : (String) component.getAttributes().get("iconAlt");
        if (iconAlt != null) {
            writer.writeAttribute("alt", iconAlt, "iconAlt");
        }

        writer.endElement("img");
    }

    private String getType(UIComponent component, XspCommandButton button) {
        String type;
        if (button != null) {
            type = button.getType();
        } else {
            // Without an XspCommandButton, a missing type attribute gives null, which encodeBegin
            // turns into button.
            type = (String) component.getAttributes().get("type");
        }
        return type;
    }

    private boolean isDisabled(UIComponent component, XspCommandButton button) {
        boolean dis_value = false;
        if (button != null) {
            dis_value = button.isDisabled();
        } else {
            // The raw attribute may be any object, so RenderUtil.getBooleanValue turns it into a
            // boolean.
            Object d = component.getAttributes().get("disabled");
            dis_value = RenderUtil.getBooleanValue(d);
        }
        return dis_value;
    }

    private String getOuterStyleClass(UIComponent component, XspCommandButton button) {
        String outerStyleClass;
        if (button != null) {
            outerStyleClass = button.getOuterStyleClass();
        } else {
            outerStyleClass = (String) component.getAttributes().get("outerStyleClass");
        }
        return outerStyleClass;
    }

    private String getValue(FacesContext context, UIComponent component, XspCommandButton button) {
        Object value = null;
        if (button != null) {
            value = button.getValue();
        } else {
            value = component.getAttributes().get("value");
        }

        // convert the value to a string
        String value_str;
        // Null gives an empty label and a String is used as it is. Any other object goes through a
        // converter created for its class, or through toString when there is no converter.
        if (value == null) {
            value_str = "";
        } else if (value instanceof String) {
            value_str = (String) value;
        } else {
            Converter converter = null;
            Class<?> valueClass = value.getClass();
            // A failure to create a converter only logs a warning, and only when warnings are
            // enabled. The value then falls back to toString instead of failing the render.
            try {
                Application application = context.getApplication();
                converter = application.createConverter(valueClass);
            } catch (Exception e) {
                if (ExtsnLogger.COMPONENTS.isWarnEnabled()) {
                    ExtsnLogger.COMPONENTS.warnp(this, "getValue", e, ResourceHandler //$NON-NLS-1$
                            .getLoggingString("warn.ButtonRenderer.Problemcreatingaconverterforthebu"), //$NON-NLS-1$
                            new Object[] { valueClass });
                }
            }
            if (converter != null) {
                // The converter receives the component, so its output can depend on that
                // component's settings.
                value_str = converter.getAsString(context, component, value);
            } else {
                value_str = value.toString();
            }
        }
        return value_str;
    }
}
