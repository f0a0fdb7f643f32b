package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.convert.ClientSideConverter;
import com.ibm.xsp.renderkit.ReadOnlyAdapterRenderer;
import com.ibm.xsp.util.JavaScriptUtil;
import com.sun.faces.util.MessageFactory;

import java.io.IOException;

import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.convert.Converter;
import javax.faces.el.ValueBinding;

/**
 * Helpers of the input renderers: converter lookup and the client-side scripts written after an
 * input (validation and modified flag). The scripts run on page load, through the view's script
 * collector.
 */
public class InputRendererUtil {

    /** The standard edit box renderer, the only one a helper child (date picker, type-ahead) replaces. */
    private static final String TEXT_RENDERER_TYPE = "javax.faces.Text"; //$NON-NLS-1$

    /**
     * The input's own converter, else the application converter for the type of its value
     * binding; null when the value needs no conversion.
     */
    public static Converter findConverter(FacesContext context, UIInput input) {
        Converter converter = input.getConverter();
        if(converter!=null) {
            return converter;
        }
        ValueBinding vb = input.getValueBinding("value"); //$NON-NLS-1$
        if(vb==null) {
            return null;
        }
        Class<?> type = vb.getType(context);
        // An unresolvable type, String or Object needs no conversion, so null is returned and no
        // converter lookup is made.
        if(type==null || type==String.class || type==Object.class) {
            return null;
        }
        try {
            return context.getApplication().createConverter(type);
        } catch(FacesException ex) {
            return null;
        }
    }

    /**
     * A helper child may switch its parent's renderer only when the parent is an input still using
     * the standard edit box renderer; a null parent (helper being removed) never allows it.
     */
    public static boolean isAllowChangeRendererToHelper(UIComponent parent) {
        // The renderer type must match exactly; any other renderer type on the parent blocks the
        // switch.
        return parent instanceof UIInput && TEXT_RENDERER_TYPE.equals(parent.getRendererType());
    }

    /**
     * Attaches the client-side checks of the input: the required check and the client-side form
     * of its converter. Nothing is written for a read-only or disabled input, one whose
     * "disableClientSideValidation" is set, or one with nothing to check.
     */
    public static void encodeValidation(FacesContext context, ResponseWriter writer, UIInput input) throws IOException {
        // Only views whose root is a UIViewRootEx2 get these scripts.
        if(!input.isRendered() || !(context.getViewRoot() instanceof UIViewRootEx2)) {
            return;
        }
        // isTrue accepts only Boolean.TRUE or the exact string "true"; "TRUE" or "yes" count as
        // false.
        if(isTrue(input.getAttributes().get("disableClientSideValidation")) //$NON-NLS-1$
                || isTrue(input.getAttributes().get("disabled")) //$NON-NLS-1$
                || ReadOnlyAdapterRenderer.isReadOnly(context, input)) {
            return;
        }
        String required = null;
        if(input.isRequired()) {
            String message = (String)input.getAttributes().get("requiredMessage"); //$NON-NLS-1$
            if(StringUtil.isEmpty(message)) {
                FacesMessage fm = MessageFactory.getMessage(context, UIInput.REQUIRED_MESSAGE_ID);
                // The message can still be null here when no standard message is found.
                message = fm!=null ? fm.getSummary() : null;
            }
            StringBuilder b = new StringBuilder("new XSP.RequiredValidator("); //$NON-NLS-1$
            JavaScriptUtil.addMessage(b, message);
            b.append(')');
            required = b.toString();
        }
        String converter = null;
        Converter c = findConverter(context, input);
        if(c instanceof ClientSideConverter) {
            converter = ((ClientSideConverter)c).generateClientSideConverter(context, input);
            // An empty client-side converter counts as none, so an input with only an empty
            // converter gets no script.
            if(StringUtil.isEmpty(converter)) {
                converter = null;
            }
        }
        if(required==null && converter==null) {
            return;
        }
        StringBuilder b = new StringBuilder("XSP.attachValidator("); //$NON-NLS-1$
        JavaScriptUtil.addString(b, input.getClientId(context));
        // This produces, for example, XSP.attachValidator("form:name",new
        // XSP.RequiredValidator(...),null); with "null" for the absent part.
        b.append(',').append(required!=null ? required : "null"); //$NON-NLS-1$
        b.append(',').append(converter!=null ? converter : "null"); //$NON-NLS-1$
        b.append(");"); //$NON-NLS-1$
        JavaScriptUtil.addScriptOnLoad(b.toString());
    }

    /**
     * Attaches the modified-flag listener to the input when the view tracks modified fields, unless
     * the input's "disableModifiedFlag" says otherwise (an input value set either way wins).
     */
    public static void encodeDirtyState(FacesContext context, ResponseWriter writer, UIInput input) throws IOException {
        UIViewRoot root = context.getViewRoot();
        if(!input.isRendered() || !(root instanceof UIViewRootEx2)) {
            return;
        }
        Object disable = input.getAttributes().get("disableModifiedFlag"); //$NON-NLS-1$
        // A value set on the input overrides the view. For example, "false" enables the flag even
        // when the view disables it; only a null value falls back to the view.
        boolean enabled = disable!=null ? !isTrue(disable) : ((UIViewRootEx)root).isEnableModifiedFlag();
        if(!enabled) {
            return;
        }
        StringBuilder b = new StringBuilder();
        JavaScriptUtil.addDirtyListenerJS(b, input.getClientId(context));
        JavaScriptUtil.addScriptOnLoad(b.toString());
    }

    /**
     * The match is strict: Boolean.TRUE or the exact lowercase string "true".
     */
    private static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value) || "true".equals(value); //$NON-NLS-1$
    }
}
