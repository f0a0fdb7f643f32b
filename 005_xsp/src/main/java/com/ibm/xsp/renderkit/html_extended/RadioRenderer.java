package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UIInputRadio;
import com.ibm.xsp.component.xp.XspInputRadio;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.renderkit.dojo.DojoUtil;
import com.ibm.xsp.renderkit.dojo.FacesDojoRenderer;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.renderkit.html_basic.InputRendererUtil;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Renderer for radio button components
 */
public class RadioRenderer extends HtmlBasicRenderer implements FacesDojoRenderer {

    static final String RADIO = "radio";
    static final String CHECKEDVALUE = "checkedValue";

    /**
     * Written as plain attributes by the loop in encodeEnd.
     */
    static final String[] ATTRS = new String[] { "tabindex", "accesskey" };
    static final String DIR = "dir";

    @Override
    public void decode(FacesContext context, UIComponent component) {
        if (context == null || component == null)
            throw new NullPointerException();

        if (!FacesUtil.isDecodeable(component))
            return;

        if (!(component instanceof UIInputRadio))
            throw new IllegalStateException();

        UIInputRadio radio = (UIInputRadio) component;

        // Every radio in a group shares one request parameter, keyed by the group name. The
        // submitted value is the value of whichever radio in the group was checked.
        String name = UIInputRadio.getClientGroupName(context, radio);

        Map<String, String> requestMap = TypedUtil.getRequestParameterMap(context.getExternalContext());

        Object submitted = requestMap.get(name);
        Object defaultValue = radio.getDefaultValue();
        // When the control is disabled and nothing was submitted, the default value is used
        Boolean isDisabled = false;
        if (component instanceof XspInputRadio) {
            isDisabled = ((XspInputRadio) component).isDisabled();
        } else {
            isDisabled = RenderUtil.getBooleanValue(component.getAttributes().get("disabled"));
        }

        // The submitted value is set only when it differs from the one already stored. A disabled
        // radio is not sent by the browser, so in that case the default value stands in for the
        // submission.
        if (submitted != null && !submitted.equals(radio.getSubmittedValue())) {
            radio.setSubmittedValue(submitted);
        } else if ((submitted == null) && (defaultValue != null) && (isDisabled.equals(true))) {
            radio.setSubmittedValue(defaultValue);
        }
    }

    /**
     * Renders the whole control on end. When text is set, the input sits inside a <label> whose
     * "for" is the client id, followed by the text.
     */
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        // To start rendering the control
        if (context == null || component == null)
            throw new NullPointerException();

        ResponseWriter writer = context.getResponseWriter();

        if (writer == null)
            throw new NullPointerException();

        // See if the component should be rendered
        if (!component.isRendered()) {
            return;
        }

        if (!(component instanceof UIInputRadio))
            throw new IllegalStateException();

        UIInputRadio radio = (UIInputRadio) component;

        String name = UIInputRadio.getClientGroupName(context, radio);

        //
        // If we have a text then wrap the control into a <LABEL> tag
        //

        String text = (String) radio.getAttributes().get("text");
        if (!StringUtil.isEmpty(text)) {
            writer.startElement("label", component);
            String clientId = radio.getClientId(context);
            writer.writeAttribute("for", clientId, "clientId");
            //
            // Pass-through attributes after filtering
            //
            String dir = (String) radio.getAttributes().get("dir");
            if (!StringUtil.isEmpty(dir)) {
                writer.writeAttribute("dir", dir, "dir");
            }
            encodeHtmlStyleAttributes(writer, component);
        }

        // Render the input element
        writer.startElement("input", component);

        boolean forceId = false;
        // When Dojo attributes are added, the id is always written.
        if (null != DojoUtil.addDojoAttributes(context, radio)) {
            forceId = true;
        }
        writeId(writer, context, component, forceId);

        // Write the type attribute
        writer.writeAttribute("type", RADIO, "type");

        // Write the name attribute
        writer.writeAttribute("name", name, "name");

        // Generate the read-only attributes
        boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(context, component);
        // The HTML readonly attribute has no effect on radio inputs, so disabled is written as
        // well to block changes.
        if (readonly) {
            writer.writeAttribute("readonly", "readonly", "readonly");
            writer.writeAttribute("disabled", "disabled", "disabled");
        }

        // aria role support
        if (component instanceof XspInputRadio) {
            String role = ((XspInputRadio) component).getRole();
            if (StringUtil.isNotEmpty(role))
                writer.writeAttribute("role", role, null);
            if (((XspInputRadio) component).isRequired()) {
                writer.writeAttribute("aria-required", "true", null);
            }
            if (!((XspInputRadio) component).isValid()) {
                writer.writeAttribute("aria-invalid", "true", null);
            }
        }

        // Write the other attributes
        for (int i = 0; i < ATTRS.length; i++) {
            writeAttribute(writer, component, ATTRS[i]);
        }

        // The JS state
        writer.writeAttribute("checked", UIInputRadio.isSelected(context, component), "value");

        // Write the currently selected value
        //
        writer.writeAttribute("value", getSelectedValue(radio), CHECKEDVALUE);

        // Write the disabled attribute in a special way
        if (!readonly) {
            writeBooleanAttribute(writer, component, "disabled");
        }

        //
        // Style attributes are written on the input only when there is no label to carry them
        //
        encodeHtmlAttributes(writer, component, StringUtil.isEmpty(text));

        String onchangeTrigger = null;
        if (context instanceof FacesContextEx) {
            FacesContextEx contextEx = (FacesContextEx) context;
            onchangeTrigger = contextEx.getProperty("xsp.client.script.radioCheckbox.ie.onchange.trigger");
        }
        // Written only when the property is set and is not "late-onblur".
        if (onchangeTrigger != null && !StringUtil.equals("late-onblur", onchangeTrigger)) {
            writer.writeAttribute("onchangeTrigger", onchangeTrigger, null);
        }

        // Pass-through attribute handling
        if (component instanceof FacesAttrsObject) {
            FacesAttrsObject attrsHolder = (FacesAttrsObject) component;
            AttrsUtil.encodeAttrs(context, writer, attrsHolder);
        }

        // End the element
        writer.endElement("input");

        //
        // If a text was found, then add the text inside the LABEL and also close the LABEL tag
        //
        if (!StringUtil.isEmpty(text)) {
            writer.writeText(text, "text");

            // Close the LABEL
            writer.endElement("label");
        }

        // Render the validation span output
        InputRendererUtil.encodeValidation(context, context.getResponseWriter(), (UIInput) component);

        // Finally, render the dirty state information if necessary
        InputRendererUtil.encodeDirtyState(context, context.getResponseWriter(), (UIInput) component);
    }

    /**
     * A missing selected value becomes an empty string, so the value attribute is always written.
     */
    protected String getSelectedValue(UIInputRadio radio) {
        String selectedValue = radio.getSelectedValue();
        return (selectedValue == null) ? "" : selectedValue;
    }
}
