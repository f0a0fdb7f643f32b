/*
 * Adds a role string to a view column component. The role is read from a local value when it is
 * non-null and otherwise from a value binding named role. It is kept across requests by wrapping
 * the superclass state and the role in a two-slot array, which restoreState unpacks in the same
 * order.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIViewColumn;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

public class XspViewColumn extends UIViewColumn {
    
    public static final String RENDERER_TYPE = "com.ibm.xsp.ViewColumn";

    public static final String COMPONENT_TYPE = "com.ibm.xsp.ViewColumn";

    private String role;

    public XspViewColumn() {
        super();
        setRendererType(RENDERER_TYPE);
    }

    public String getRole() {
        // Because null means unset, calling setRole(null) makes the getter fall back to the role
        // binding.
        if(null != role) {
            return role;
        }
        ValueBinding _vb = getValueBinding("role");
        if(null != _vb) {
            return (String)_vb.getValue(getFacesContext());
        } else {
            return null;
        }
    }

    public void restoreState(FacesContext _context, Object _state) {
        Object _values[] = (Object[])_state;
        super.restoreState(_context, _values[0]);
        this.role = (String)_values[1];
    }

    public Object saveState(FacesContext _context) {
        Object _values[] = new Object[2];
        _values[0] = super.saveState(_context);
        _values[1] = role;
        return ((Object) (_values));
    }

    public void setRole(String role) {
        this.role = role;
    }

}
