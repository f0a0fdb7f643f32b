/*
 * Renders a text input that gains type-ahead behaviour when it holds an enabled UITypeAhead child.
 * The superclass writes the standard input attributes, and then the first such child adds dojo
 * attributes, a store reference, a search delay and separators to the same input tag. The store
 * attribute is the child's client id with colons replaced by underscores through
 * TypeAheadRenderer.toJavaScriptId. That is the same value the child's renderer writes as the jsId
 * of its store span, which links the input to its data. Dojo events are switched on under the same
 * child check.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.UIInputEx;
import com.ibm.xsp.component.UITypeAhead;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.component.xp.XspTypeAhead;
import com.ibm.xsp.converter.ListConverter;
import com.ibm.xsp.renderkit.dojo.DojoUtil;
import com.ibm.xsp.resource.DojoModuleResource;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.ValueHolder;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.convert.Converter;

public class TypeAheadInputRenderer extends InputTextRenderer {
    
    /**
     * The default dojo widget type for the input. Its module is registered for loading only when
     * DojoUtil returns exactly this type.
     */
    public static final DojoModuleResource DIJIT_TYPE_AHEAD_MODULE = new DojoModuleResource("ibm.xsp.widget.layout.TypeAhead");

    @Override
    protected void writeTagHtmlAttributes(FacesContext context, UIInput component, ResponseWriter writer, String currentValue) throws IOException {
        super.writeTagHtmlAttributes(context, component, writer, currentValue);
          writeTypeAheadAttributes(context, component, writer, currentValue);     
    }
    
    protected void writeTypeAheadAttributes(FacesContext context, UIComponent inputComponent, ResponseWriter writer, String currentValue) throws IOException {
        // With no type-ahead child, or with a disabled child, nothing extra is written and the
        // input renders as a plain text field.
        UITypeAhead child = findTypeAheadChild(inputComponent);
        if(null!=child && child.isTypeAheadEnabled(context)) {
            XspTypeAhead typeAhead = null;
            if (child instanceof XspTypeAhead) {
                typeAhead = (XspTypeAhead)child;
            }
            boolean getFromAttributes;
            if(typeAhead==null) {
                getFromAttributes = true;
            }else {
                getFromAttributes = false;
            }
            Map<String,Object> childAttrs = TypedUtil.getAttributes(child);
            UIViewRootEx rootEx = (UIViewRootEx) context.getViewRoot();
            // Only add the module resource when the default dojo type is used
            String dojoType = DojoUtil.addDojoAttributes(context, child, DIJIT_TYPE_AHEAD_MODULE.getName());
            if(StringUtil.equals(dojoType, DIJIT_TYPE_AHEAD_MODULE.getName()))
                rootEx.addEncodeResource(context, DIJIT_TYPE_AHEAD_MODULE);
            //
            String dataJsId;
            String id = child.getClientId(context);
            // For example, a child with client id view:_id1:typeAhead1 gives
            // store="view__id1_typeAhead1".
            dataJsId = TypeAheadRenderer.toJavaScriptId(id);
            writer.writeAttribute("store", dataJsId, null);
            
            double frequency;
            String tokens;            
            if(getFromAttributes) {
                // In the map branch a missing frequency becomes Double.MIN_VALUE, which the check
                // below treats as unset.
                Double freqObj = (Double)childAttrs.get("frequency");
                if(freqObj == null)
                    frequency = Double.MIN_VALUE;
                else
                    frequency = freqObj.doubleValue();
                
                tokens = (String)childAttrs.get("tokens");
            }else {
                frequency = typeAhead.getFrequency();
                tokens = typeAhead.getTokens();
            }
            // frequency is in seconds and becomes searchDelay in whole milliseconds, truncated:
            // 0.5 gives 500 and 0.25 gives 250. A result of 400 is skipped, and so are negative
            // values and the MIN_VALUE marker.
            if(frequency >= 0d && frequency != Double.MIN_VALUE){
                int searchDelay = (int)(frequency * 1000);
                if(searchDelay != 400)
                    writer.writeAttribute("searchDelay", Integer.valueOf(searchDelay), "searchDelay");
            }
            
            String separators;
            // Tokens already in array form, starting with [, are used as given. Anything else is
            // wrapped as one quoted element, so , becomes [','].
            if(tokens != null){
                //  processing the "token" string if has been specified.
                //  convert the token string into a JavaScript array if it's not 
                //  in that form
                if(!tokens.startsWith("["))
                    separators = toJavaScriptArray(tokens);
                else
                    separators = tokens;
            } else {
                // Without tokens, the separator comes from the input's multipleSeparator. If that
                // is null and the input's converter is a ListConverter, the converter's delimiter
                // is used, with an empty delimiter replaced by a comma. If neither yields a
                // separator, no separators attribute is written.
                String multipleSeparator;
                //  looking for a separator as specified in a inheriting field
                if(inputComponent instanceof UIInputEx) {
                    UIInputEx attrHolder = (UIInputEx)inputComponent;
                    multipleSeparator = attrHolder.getMultipleSeparator();
                } else {
                    multipleSeparator = (String)inputComponent.getAttributes().get("multipleSeparator");
                }
                if(multipleSeparator == null &&
                    (inputComponent instanceof ValueHolder)){
                    ValueHolder valueHolder = (ValueHolder)inputComponent;
                    Converter c = valueHolder.getConverter();
                    if(c instanceof ListConverter){
                        ListConverter lc = (ListConverter)c;
                        multipleSeparator = lc.getDelimiter();
                        if(StringUtil.isEmpty(multipleSeparator))
                            multipleSeparator = ",";
                    }
                }
                //  if the separator option has been found we create a separator array
                //  else no separators attribute is written
                if(multipleSeparator == null)
                    separators = null;
                else
                    separators = toJavaScriptArray(multipleSeparator);
            }
            if(separators != null)
                writer.writeAttribute("separators", separators, null);
        }
    }

    /**
     * Wraps the whole string as a single array element, with no escaping: ;, gives [';,'], which
     * is one two-character separator rather than two.
     */
    private String toJavaScriptArray(String separator) {
        StringBuilder sb = new StringBuilder();
        sb.append("['");
        sb.append(separator);
        sb.append("']");
        return sb.toString();
    }

    @Override
    protected boolean isUseDojoEvents(FacesContext context, UIInput component) {
        // Dojo events are used under the same condition that makes writeTypeAheadAttributes add
        // the widget attributes: an enabled UITypeAhead child must exist.
        UITypeAhead child = findTypeAheadChild(component);
        if(null!=child && child.isTypeAheadEnabled(context)){
            return true;
        }
        return false;
    }

    /**
     * Returns the first UITypeAhead among the direct children, in child order, or null if there is
     * none. Later type-ahead children are ignored, and grandchildren are not searched.
     */
    private UITypeAhead findTypeAheadChild(UIComponent component) {
        if (component.getChildCount() > 0) {
            for (Iterator iterator = TypedUtil.getChildren(component).iterator(); iterator.hasNext();) {
                UIComponent child = (UIComponent)iterator.next();
                if (child instanceof UITypeAhead) {
                    return (UITypeAhead)child;
                }
            }

        }
        return null;
    }


}
