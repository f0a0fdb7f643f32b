/*
 * Renders a checkbox input, optionally wrapped in a label, and turns the posted request parameter
 * back into a submitted value. decode reads the parameter keyed by the client id and maps it to a
 * checked or unchecked object, either from a custom HTML value or from the component's checked and
 * unchecked values. It then converts that object to a string with the component's converter and
 * stores it as the submitted value. getConvertedValue later turns that string back into an object.
 * encodeEnd writes the label start, the input with its attributes, the label text and end, then
 * the validation and dirty-state output.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.FacesOutputFiltering;
import com.ibm.xsp.component.UIInputCheckbox;
import com.ibm.xsp.component.xp.XspInputCheckbox;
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
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

/**
 * Renderer for <code>&lt;input type="checkbox"></code> elements.
 */
public class CheckboxRenderer extends HtmlBasicRenderer implements FacesDojoRenderer {
    /**
     * Value of the input's type attribute.
     */
    static final String CHECKBOX = "checkbox";
    /**
     * Attribute names copied one by one from the component onto the input by the loop in
     * encodeEnd.
     */
    static final String[] ATTRS = new String[]{
            "tabindex",
            "accesskey"
    };
    /**
     * Attribute key for text direction; it is written only on the label element.
     */
    static final String DIR = "dir";

    /**
     * The submitted value is cast to String, which holds because decode always stores a string.
     * Without a converter the string itself becomes the value.
     */
    public Object getConvertedValue(FacesContext context, UIComponent component, Object submittedValue)
            throws ConverterException {
        String newValue = (String) submittedValue;
        Converter converter = InputRendererUtil.findConverter(context, (UIInput) component);
        if (converter != null) {
            Object result = converter.getAsObject(context, component, newValue);
            return result;
        }
        return newValue;
    }

    @Override
    public void decode(FacesContext context, UIComponent component) {
        if (context == null || component == null)
            throw new NullPointerException();
        // When the component is not decodeable, its submitted value is left untouched.
        if (!FacesUtil.isDecodeable(component))
            return;
        // Only a UIInputCheckbox can be decoded, because decode needs its custom-value and
        // checked/unchecked accessors.
        if (!(component instanceof UIInputCheckbox)) {
            throw new IllegalStateException();
        }
        UIInputCheckbox checkbox = (UIInputCheckbox) component;

        String clientId = component.getClientId(context);
        Map<String,String> requestMap = TypedUtil.getRequestParameterMap(context.getExternalContext());
        // An unchecked box posts no parameter, so submitted may be null. Both branches below treat
        // that case as unchecked.
        String submitted = requestMap.get(clientId);

        boolean isDisabled;
        if (checkbox instanceof XspInputCheckbox) {
            isDisabled = ((XspInputCheckbox) checkbox).isDisabled();
        } else {
            // Only a Boolean TRUE attribute counts as disabled; any other value, including a
            // string, leaves the box enabled.
            isDisabled = Boolean.TRUE.equals(component.getAttributes().get("disabled"));
        }
        if (!isDisabled) {
            // if not disabled, update the value from the client
            Object valueAsObject;
            // In custom-value mode the result is always a Boolean. Example: with custom value
            // "yes", a posted "yes" gives TRUE, while "no" or no parameter gives FALSE.
            if (checkbox.useCustomHtmlValue()) {
                // if not submitted, false. Else if submitted-value is customValue, true, otherwise false
                if (StringUtil.isEmpty(submitted)) {
                    valueAsObject = Boolean.FALSE;
                } else if (submitted.equals(checkbox.getCustomHtmlValue())) {
                    valueAsObject = Boolean.TRUE;
                } else {
                    valueAsObject = Boolean.FALSE;
                }
            } else {
                boolean checked = FacesUtil.isChecked(submitted);
                if (checked) {
                    valueAsObject = checkbox.getEffectiveCheckedValue();
                } else {
                    valueAsObject = checkbox.getEffectiveUncheckedValue();
                }
            }

            // Stored as a string so that getConvertedValue's String cast succeeds during
            // conversion.
            String valueAsString = convertPossibleValueToString(context, checkbox, valueAsObject);
            checkbox.setSubmittedValue(valueAsString);

        } else {
            // if it is disabled, update the value from the value of the checkbox in the design
            Object defaultValue = checkbox.getDefaultValue();
            String defaultValueAsString = convertPossibleValueToString(context, checkbox, defaultValue);
            // Return the submitted value
            checkbox.setSubmittedValue(defaultValueAsString);
        }
    }

    /**
     * A null value becomes "". This uses the component's own converter, unlike getConvertedValue,
     * which looks one up through InputRendererUtil.
     */
    private String convertPossibleValueToString(FacesContext context, UIInput input, Object possibleValue) {
        String possibleValueAsString;
        if (possibleValue == null) {
            possibleValueAsString = "";
        } else {
            Converter converter = input.getConverter();
            if (converter == null) {
                possibleValueAsString = possibleValue.toString();
            } else {
                possibleValueAsString = converter.getAsString(context, input, possibleValue);
            }
        }
        return possibleValueAsString;
    }

    public void encodeEnd(FacesContext context, UIComponent component)
        throws IOException
    {
        if (context == null || component == null)
            throw new NullPointerException();
        ResponseWriter writer = context.getResponseWriter();
        if (writer == null) {
            throw new NullPointerException();
        }
        if (!component.isRendered())
            return;

        // trick if custom HTML value is present
        String customHtmlValue = null;
        XspInputCheckbox checkbox = component instanceof XspInputCheckbox ? ((XspInputCheckbox) component) : null;
        // In custom-value mode an empty custom value renders nothing at all: no label, input,
        // validation or dirty state.
        if (checkbox != null && checkbox.useCustomHtmlValue()) {
            customHtmlValue = checkbox.getCustomHtmlValue();
            if (StringUtil.isEmpty(customHtmlValue)) {
                return;
            }
        }

        // Get the text
        String text = (String)component.getAttributes().get("text");
        // The text is passed through the HTML filter only when the component supports output
        // filtering and names a filter. The context is then assumed to be a FacesContextEx.
        if(text!=null  && (component instanceof FacesOutputFiltering)) {
            String filter = ((FacesOutputFiltering)component).getHtmlFilterName();
            if(filter!=null) {
                text = ((FacesContextEx)context).filterHtml(filter,text);
            }
        }
        boolean writeLabel = StringUtil.isNotEmpty(text);
        // don't write label during partial refresh
        if (AjaxUtil.isAjaxPartialRefresh(context)) {
            // During a partial refresh that renders this component, the label is not written.
            if (AjaxUtil.isRendered(context, component)) {
                writeLabel = false;
            }
        }

        // Generate the label tag if some text is present
        if (writeLabel) {
            // The label is opened before the input, so the input is nested inside it and the text
            // is written after the box.
            writer.startElement("label", component);
            String clientId = component.getClientId(context);
            writer.writeAttribute("for", clientId, "clientId");
            String dir = (String) component.getAttributes().get(DIR);
            if (!StringUtil.isEmpty(dir)) {
                writer.writeAttribute(DIR, dir, DIR);
            }
            // Pass the html style attributes to the label <div>
            encodeHtmlStyleAttributes(writer, component);
        }

        // Generate the input tag
        writer.startElement("input", component);
        // Check for dojo -- then we need to force the ID if so.. and security ID is not part of the ID
        boolean forceId = false;
        if (checkbox != null) {
            // A non-null result from addDojoAttributes forces the id to be written.
            if (DojoUtil.addDojoAttributes(context, checkbox) != null) {
                // force the id -- it was most likely set as dojoId or rdojoId
                forceId = true;
            }
        }
        writeId(writer, context, component, forceId);
        writer.writeAttribute("type", CHECKBOX, "type");
        // The name is the client id, which is the same key decode looks up in the request
        // parameters.
        writer.writeAttribute("name", component.getClientId(context), "name");
        // Read-Only controls
        boolean readonly = ReadOnlyAdapterRenderer.isReadOnly(context, component);
        // A read-only box gets both readonly and disabled. The later disabled attribute is then
        // skipped so that it is not written twice.
        if (readonly) {
            writer.writeAttribute("readonly", "readonly", "readonly");
            writer.writeAttribute("disabled", "disabled", "disabled");
        }
        // WCAG 508 support
        if (checkbox != null) {
            String role = checkbox.getRole();
            if(StringUtil.isNotEmpty(role)) {
                writer.writeAttribute("role", role, "role");
            }
            if(checkbox.isRequired()) {
                writer.writeAttribute("aria-required", "true", null);
            }
            if(!checkbox.isValid()) {
                writer.writeAttribute("aria-invalid", "true", null);
            }
        }
        for (int i = 0; i < ATTRS.length; i++) {
            writeAttribute(writer, component, ATTRS[i]);
        }
        // Pass the html style attributes to the input control
        encodeHtmlStyleAttributes(writer, component);

        // trick if curtom HTML value is present
        if(StringUtil.isNotEmpty(customHtmlValue)) {
            // A value attribute is written only in custom-value mode, so decode can compare the
            // posted string with it.
            writer.writeAttribute("value", customHtmlValue, "value");
        }
        // The checked state comes from UIInputCheckbox.isChecked and is written as a Boolean; how
        // false is output is up to the writer.
        writer.writeAttribute("checked", UIInputCheckbox.isChecked(context,component)?Boolean.TRUE:Boolean.FALSE, "value");
        // Disable attribute
        if(!readonly) {
            writeBooleanAttribute(writer, component, "disabled");
        }
        encodeHtmlAttributes(writer, component, false);

        // Get the event triggering mode.
        String onchangeTrigger = null;
        if (context instanceof FacesContextEx) {
            FacesContextEx contextEx = (FacesContextEx) context;
            // The property "late-onblur" is not written as an attribute; any other non-null value
            // is.
            onchangeTrigger = contextEx.getProperty("xsp.client.script.radioCheckbox.ie.onchange.trigger");
        }
        if (onchangeTrigger != null && !"late-onblur".equals(onchangeTrigger)) {
            writer.writeAttribute("onchangeTrigger", onchangeTrigger, null);
        }
        // An AttrsUtil for the 'create extraattrs'
        if (component instanceof FacesAttrsObject) {
            FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
            // Extra attributes declared on the component are written last, after all computed
            // ones.
            AttrsUtil.encodeAttrs(context, writer, attrsHolder);
        }

        writer.endElement("input");

        // End the label div tag
        if (writeLabel) {
            writer.writeText(text, "text");
            writer.endElement("label");
        }

        // Dump the validation rules for this component, and its dirty state
        InputRendererUtil.encodeValidation(context, context.getResponseWriter(), (UIInput) component);
        InputRendererUtil.encodeDirtyState(context, context.getResponseWriter(), (UIInput) component);
    }
}
