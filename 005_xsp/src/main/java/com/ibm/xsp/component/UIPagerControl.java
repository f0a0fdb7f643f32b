/*
 * A command component for one control inside a pager, such as a first, previous, next or last
 * button, a page group, a status display, a go-to field or a separator. It keeps a type string and
 * a list of extra attributes. Its theme family is built from that type and from the enclosing
 * UIPager's themeId attribute. The type and the attributes are saved and restored along with the
 * command's own state, so they survive from one request to the next.
 */
package com.ibm.xsp.component;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.stylekit.ThemeControl;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

public class UIPagerControl extends UICommand implements ThemeControl, FacesAttrsObject {

    public static final String COMPONENT_TYPE = "com.ibm.xsp.UIPagerControl"; //$NON-NLS-1$
    public static final String COMPONENT_FAMILY = "com.ibm.xsp.PagerControl"; //$NON-NLS-1$

    public static final String TYPE_FIRST           = "first";  //$NON-NLS-1$
    public static final String TYPE_FIRSTIMAGE      = "firstimage";  //$NON-NLS-1$
    public static final String TYPE_FIRSTARROW      = "firstarrow";  //$NON-NLS-1$
    public static final String TYPE_LAST            = "last";   //$NON-NLS-1$
    public static final String TYPE_LASTIMAGE       = "lastimage";   //$NON-NLS-1$
    public static final String TYPE_LASTARROW       = "lastarrow";   //$NON-NLS-1$
    public static final String TYPE_NEXT            = "next";   //$NON-NLS-1$
    public static final String TYPE_NEXTIMAGE       = "nextimage";   //$NON-NLS-1$
    public static final String TYPE_NEXTARROW       = "nextarrow";   //$NON-NLS-1$
    public static final String TYPE_PREVIOUS        = "previous"; //$NON-NLS-1$
    public static final String TYPE_PREVIOUSIMAGE   = "previousimage"; //$NON-NLS-1$
    public static final String TYPE_PREVIOUSARROW   = "previousarrow"; //$NON-NLS-1$

    public static final String TYPE_GROUP         = "group"; //$NON-NLS-1$
    public static final String TYPE_STATUS        = "status"; //$NON-NLS-1$
    public static final String TYPE_GOTO          = "goto"; //$NON-NLS-1$
    public static final String TYPE_SEPARATOR     = "separator"; //$NON-NLS-1$
    public static final String TYPE_SEPARATORPAGE = "separatorpage"; //$NON-NLS-1$

    // Type of pager control
    private String type;
    
    // Attributes
    private List<Attr> _attrs;

    public UIPagerControl() {
        // Clears the renderer type set by the UICommand constructor, so no renderer is looked up
        // by type unless one is assigned later.
        setRendererType(null);
    }

    public String getFamily() {
        return COMPONENT_FAMILY;
    }

    //
    // Implementation of ThemeControl
    //
    public String getStyleKitFamily() {
        // This is the default prefix, used when the parent is not a UIPager or its themeId is null
        // or empty.
        String parentTheme = "PagerControl.Pager"; //$NON-NLS-1$
        UIComponent parent = getParent();
        if(parent instanceof UIPager) {
            String tid = (String)parent.getAttributes().get("themeId"); //$NON-NLS-1$
            if(StringUtil.isNotEmpty(tid)) {
                // For example, a parent with themeId "Custom" gives the prefix
                // "PagerControl.Custom", so a next control becomes "PagerControl.Custom.Next".
                parentTheme = "PagerControl."+tid; //$NON-NLS-1$
            }
        }
        // Matching ignores case, so "NEXT" and "next" both give ".Next"; the first match returns
        // at once.
        String type = getType();
        if(StringUtil.isNotEmpty(type)) {
            if(type.equalsIgnoreCase(TYPE_FIRST)) {
                return parentTheme+".First"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_FIRSTIMAGE)) {
                return parentTheme+".Firstimage"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_FIRSTARROW)) {
                return parentTheme+".Firstarrow"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_PREVIOUS)) {
                return parentTheme+".Previous"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_PREVIOUSIMAGE)) {
                return parentTheme+".Previousimage"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_PREVIOUSARROW)) {
                return parentTheme+".Previousarrow"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_NEXT)) {
                return parentTheme+".Next"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_NEXTIMAGE)) {
                return parentTheme+".Nextimage"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_NEXTARROW)) {
                return parentTheme+".Nextarrow"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_LAST)) {
                return parentTheme+".Last"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_LASTIMAGE)) {
                return parentTheme+".Lastimage"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_LASTARROW)) {
                return parentTheme+".Lastarrow"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_GROUP)) {
                return parentTheme+".Group"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_STATUS)) {
                return parentTheme+".Status"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_GOTO)) {
                return parentTheme+".Goto"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_SEPARATOR)) {
                return parentTheme+".Separator"; //$NON-NLS-1$
            }
            if(type.equalsIgnoreCase(TYPE_SEPARATORPAGE)) {
                return parentTheme+".Separatorpage"; //$NON-NLS-1$
            }
        }
        // A null, empty or unrecognised type yields the bare prefix, for example
        // "PagerControl.Pager".
        return parentTheme;
    }

    
    //
    // Properties
    //
    public String getType() {
        // A value set directly takes precedence over the "type" binding, and setType does not
        // remove the binding.
        if (null != this.type) {
            return this.type;
        }
        ValueBinding _vb = getValueBinding("type"); //$NON-NLS-1$
        if (_vb != null) {
            // The binding is evaluated again on each call, and the result is not cached in the
            // field.
            return (String) _vb.getValue(getFacesContext());
        }
        return null;
    }
    public void setType(String type) {
        this.type = type;
    }

    public List<Attr> getAttrs() {
        return _attrs;
    }
    public void addAttr(Attr attr) {
        // The list is created lazily, so getAttrs returns null until an attribute is added or a
        // list is set.
        if (_attrs == null) {
            _attrs = new ArrayList<Attr>();
        }
        _attrs.add(attr);
    }
    public void setAttrs(List<Attr> attrs) {
        _attrs = attrs;
    }

    //
    // State handling
    //
    public void restoreState(FacesContext context, Object state) {
        // The array layout must match saveState: index 0 holds the superclass state, index 1 the
        // type and index 2 the attribute list.
        Object values[] = (Object[]) state;
        super.restoreState(context, values[0]);
        type = (String)values[1];
        _attrs = StateHolderUtil.restoreList(context,this,values[2]);
    }
    public Object saveState(FacesContext context) {
        Object values[] = new Object[3];
        values[0] = super.saveState(context);
        // Only the literal type is stored here; a "type" value binding, if any, travels with the
        // superclass state.
        values[1] = type;
        // The attribute list is saved through StateHolderUtil rather than stored directly, and
        // restoreState reads it back the same way.
        values[2] = StateHolderUtil.saveList(context,_attrs);
        return values;
    }
}
