/*
 * Script function that finds the label component of a target, which the first argument gives
 * either as a component id string or as a component object. Null, undefined, an unknown id or a
 * non-component object all yield the script null value; otherwise the label found by
 * FacesUtilExtsn.getLabelFor is wrapped for the script context.
 */
package com.ibm.xsp.javascript.builtin;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSNull;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;
import com.ibm.xsp.javascript.ServerSideLocalObject;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.FacesUtilExtsn;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class GetLabelForFunction extends AbstractServerSideFunction {
    private static final long serialVersionUID = -1L;
    
    public GetLabelForFunction(JSContext jsContext, String functionName, String params) {
        super(jsContext, functionName, params);
    }
    
    protected FBSValue call(FBSValueVector args, ServerSideLocalObject localObject) throws InterpretException {
        // The first argument is read without a size check, so the function expects at least one
        // argument.
        final FBSValue v = args.get(0);
        if (v.isNull() || v.isUndefined()) {
            return FBSNull.nullValue;
        }
        
        UIComponent c = null;
        if (v.isString()) {
            String id = v.stringValue();
            UIComponent comp = localObject.getComponent();
            // Only when the caller has no component is the search moved to the view root; otherwise
            // the lookup starts from the caller's component.
            if (comp == null) {
                comp = FacesContext.getCurrentInstance().getViewRoot();
            }
            // The id is resolved relative to the starting component, so the same id can find
            // different components depending on where the script runs.
            c = FacesUtil.getComponentFor(comp, id);
            if (c == null) {
                return FBSNull.nullValue;
            }
        }
        else if (v.isObject()) {
            Object o = v.toJavaObject();
            if (o instanceof UIComponent) {
                c = (UIComponent)o;
            } else {
                // A wrapped Java object that is not a UIComponent has no label to find.
                return FBSNull.nullValue;
            }
        }

        // An argument that is neither a string nor an object, such as a number, leaves c null and
        // passes null on to getLabelFor.
        UIComponent component = FacesUtilExtsn.getLabelFor(c);
        return FBSUtility.wrap(getJSContext(), component);
    }
    
}
