/*
 * Renders an enabled UITypeAhead as an empty span that declares the client-side dojo data store
 * for its input. The span carries the component's client id as id, and the same id with colons
 * turned into underscores as jsId. TypeAheadInputRenderer writes that jsId value as the input's
 * store attribute. Properties come from the typed XspTypeAhead getters when possible and from the
 * attributes map otherwise, and each optional value is written only when it differs from its unset
 * marker. The view root is also flagged to parse dojo on load and to load the client dojo UI.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.UITypeAhead;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.component.xp.XspTypeAhead;
import com.ibm.xsp.resource.DojoModuleResource;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JSUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class TypeAheadRenderer extends AbstractAjaxRenderer {

    public static final DojoModuleResource DATA_TYPE_AHEAD_MODULE = new DojoModuleResource("ibm.xsp.widget.layout.data.TypeAheadReadStore");

    public TypeAheadRenderer() {
    }

    @Override
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        // Null arguments fail at once. A component that is not a UITypeAhead, or one that is
        // disabled, renders nothing, not even the span.
        if (context==null || component==null) throw new NullPointerException();
        if (!(component instanceof UITypeAhead)) {
            return;
        }
        UITypeAhead uiTypeAhead = (UITypeAhead)component;
        if (!uiTypeAhead.isTypeAheadEnabled(context)) {
            return;
        }
        
        XspTypeAhead typeAhead = null;
        if(component instanceof XspTypeAhead) {
            typeAhead = (XspTypeAhead)component;
        }
        
        
        
        ResponseWriter writer = context.getResponseWriter();
        boolean getFromAttributes;
        if(typeAhead==null) {
            getFromAttributes = true;
        }else {
            getFromAttributes = false;
        }
        Map<String,Object> attrs = TypedUtil.getAttributes(component);
        UIViewRootEx rootEx = (UIViewRootEx) context.getViewRoot();
        // Both flags are set on the view root before the span is written. With dojo parse-on-load
        // enabled, the dojoType on the span can be turned into a store object on the client.
        rootEx.setDojoParseOnLoad(true);
        rootEx.setLoadXspClientDojoUI(true);

        // Render the data store as a span with a dojoType and a jsId

        String clientId;

        writer.startElement("span", component);
        clientId = component.getClientId(context);
        writer.writeAttribute("id", clientId, "id");


            String dojoStoreType;
            if(getFromAttributes) {
                dojoStoreType = (String)attrs.get("dojoStoreType");
            }else {
                dojoStoreType = typeAhead.getDojoStoreType();
            }
            DojoModuleResource module;
            // A non-null dojoStoreType names the store module that is written as dojoType.
            // Otherwise the default DATA_TYPE_AHEAD_MODULE is used.
            if(null!=dojoStoreType)
                module = new DojoModuleResource(dojoStoreType);
            else
                module = DATA_TYPE_AHEAD_MODULE;
            // The default store module is not added as an encode resource
            if(module.getName().compareTo(DATA_TYPE_AHEAD_MODULE.getName()) != 0)
                rootEx.addEncodeResource(context, module);
            //
            writer.writeAttribute("dojoType", module.getName(), "dojoStoreType");
            
            String dataJsId;
            dataJsId = toJavaScriptId(clientId);
            
            writer.writeAttribute("jsId", dataJsId, null);

        
        int minChars;
        if(getFromAttributes) {
            // In the map branch, -1 marks an unset minChars. The attribute is written only for
            // values of zero or above other than 1: 3 writes minChars="3", while 1 or -1 write
            // nothing.
            Integer minCharsObj = (Integer)attrs.get("minChars");
            if(minCharsObj == null)
                minChars = -1;
            else                
                minChars = minCharsObj.intValue();
        }else {
            minChars = typeAhead.getMinChars();
        }
        if(minChars >= 0 && 1 != minChars)
            writer.writeAttribute("minChars", Integer.valueOf(minChars), "minChars");
        

            String onStart;
            String onComplete;
            String onError;
            if(getFromAttributes) {
                onStart = (String)attrs.get("onStart");
                onComplete = (String)attrs.get("onComplete");
                onError = (String)attrs.get("onError");
            } else {
                onStart = typeAhead.getOnStart();
                onComplete = typeAhead.getOnComplete();
                onError = typeAhead.getOnError();
            }
            // Each callback's script text is written as given, and only when it is non-null.
            if(null != onStart)
                writer.writeAttribute("onStart", onStart, "onStart");
            if(null != onComplete)
                writer.writeAttribute("onComplete", onComplete, "onComplete");
            if(null != onError)
                writer.writeAttribute("onError", onError, "onError");
        

        String mode;
        if(getFromAttributes) {
            mode = (String)attrs.get("mode");
        }else {
            mode = typeAhead.getMode();
        }
        
        // A null or empty mode writes no mode attribute. Mode none adds ajaxId with the full
        // component id, and mode external adds url when one is set. Any other non-empty mode is
        // written as mode with no extra attribute.
        if (StringUtil.isNotEmpty(mode)) {
                if ("none".equals(mode)) {
                    String id = FacesUtil.getFullId(component);
                    if (id != null) {
                        writer.writeAttribute("ajaxId", id, "id");
                    }
                } else if ("external".equals(mode)) {
                    String url;                    
                    if(getFromAttributes) {
                        url = (String)attrs.get("url");
                    }else {
                        url = typeAhead.getUrl();
                    }
                    if (url != null) {
                        writer.writeAttribute("url", url, "url");
                    }
                }
                writer.writeAttribute("mode", mode, "mode");
        }
        writer.endElement("span");
        JSUtil.writeln(writer);
    }

    /**
     * Replaces every colon with an underscore, so view:_id1:ta gives view__id1_ta. A null client
     * id throws NullPointerException.
     */
    public static String toJavaScriptId(String clientId) {
        return clientId.replace(':', '_');
    }
}
