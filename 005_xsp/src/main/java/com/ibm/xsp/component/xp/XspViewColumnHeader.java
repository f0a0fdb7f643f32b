/*
 * Adds a role string to a view column header component. The role is read from a local value when
 * it is non-null, otherwise from a value binding named role, and is null when neither exists.
 * saveState wraps the superclass state and the role in a two-slot array, and restoreState unpacks
 * them in that order.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIViewColumnHeader;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

public class XspViewColumnHeader extends UIViewColumnHeader {
    
    public static final String RENDERER_TYPE = "com.ibm.xsp.ViewColumnHeader";

    public static final String COMPONENT_TYPE = "com.ibm.xsp.ViewColumnHeader";

    private String role;

    public XspViewColumnHeader() {
        super();
        setRendererType(RENDERER_TYPE);
    }

    public String getRole() {
        if(null != role) {
            return role;
        }
        ValueBinding _vb = getValueBinding("role");
        // The binding must evaluate to a String or null, or this cast throws a ClassCastException.
        if(null != _vb) {
            return (String)_vb.getValue(getFacesContext());
        } else {
            return null;
        }
    }

    /**
     * The state must be the two-slot array from saveState, with the superclass state at index 0
     * and the role at index 1.
     */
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
