package com.ibm.xsp.renderkit.dojo;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.dojo.DojoAttribute;
import com.ibm.xsp.dojo.FacesDojoComponent;
import com.ibm.xsp.resource.DojoModuleResource;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Writes the dojo type and dojo attributes of a component on the element being rendered, so that
 * the dojo parser turns the element into a widget on the client.
 */
public class DojoUtil {

    /**
     * Dojo is available when the page is a runtime view: its renderer loads dojo and the modules
     * the controls ask for.
     */
    public static boolean isDojoEnabled(FacesContext context) {
        // When this is false nothing is written. The cast further down in addDojoAttributes relies
        // on this check.
        return context.getViewRoot() instanceof UIViewRootEx;
    }

    public static String addDojoAttributes(FacesContext context, FacesDojoComponent component) throws IOException {
        return addDojoAttributes(context, component, null, null);
    }

    public static String addDojoAttributes(FacesContext context, FacesDojoComponent component, String defaultDojoType) throws IOException {
        return addDojoAttributes(context, component, defaultDojoType, null);
    }

    /**
     * Writes dojoType (the component's own type, else the default one), then the component's dojo
     * attributes, then the extra attributes not already written. Returns the dojo type written, or
     * null when there is none or dojo is off (nothing is written then).
     * A type chosen by the page author is required as a module and the view is parsed on load; the
     * callers add the module of their default type themselves.
     */
    public static String addDojoAttributes(FacesContext context, FacesDojoComponent component, String defaultDojoType, Map<String,String> extraAttributes) throws IOException {
        if(!isDojoEnabled(context)) {
            return null;
        }
        String dojoType = component.getDojoType();
        // custom is true only for the component's own type, and it alone decides whether a module
        // resource is added.
        boolean custom = StringUtil.isNotEmpty(dojoType);
        if(!custom) {
            dojoType = defaultDojoType;
        }
        // With no type at all, nothing is written and the view root is left unchanged.
        if(StringUtil.isEmpty(dojoType)) {
            return null;
        }
        ResponseWriter writer = context.getResponseWriter();
        writer.writeAttribute("dojoType", dojoType, null); //$NON-NLS-1$
        Set<String> written = new HashSet<String>();
        // Marking dojoType as written makes any dojo or extra attribute with that name be skipped.
        written.add("dojoType"); //$NON-NLS-1$
        List<DojoAttribute> attrs = component.getDojoAttributes();
        if(attrs!=null) {
            for(DojoAttribute attr : attrs) {
                if(attr==null) {
                    continue;
                }
                String name = attr.getName();
                // The first attribute of a name wins. Later duplicates and empty names are
                // skipped, and a null value is written as "".
                if(StringUtil.isEmpty(name) || !written.add(name)) {
                    continue;
                }
                String value = attr.getValue();
                writer.writeAttribute(name, value!=null ? value : "", null); //$NON-NLS-1$
            }
        }
        if(extraAttributes!=null) {
            for(Map.Entry<String,String> e : extraAttributes.entrySet()) {
                // Extra attributes with a name already written, or with a null value, are not
                // written.
                if(written.add(e.getKey()) && e.getValue()!=null) {
                    writer.writeAttribute(e.getKey(), e.getValue(), null);
                }
            }
        }
        // The isDojoEnabled check at the top makes this cast hold.
        UIViewRootEx rootEx = (UIViewRootEx)context.getViewRoot();
        rootEx.setDojoParseOnLoad(true);
        rootEx.setDojoTheme(true);
        // Default types get no module resource here, because their callers add it.
        if(custom) {
            rootEx.addEncodeResource(context, new DojoModuleResource(dojoType));
        }
        return dojoType;
    }
}
