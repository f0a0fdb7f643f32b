/*
 * Holds the type, render kit and script of a client-side event handler as strings. Each getter
 * prefers a value set through its setter and otherwise evaluates the value binding that the
 * superclass returns for the same property name against the current FacesContext. saveState and
 * restoreState carry only the locally set values, packed after the superclass state in a fixed
 * four-slot array.
 */
package com.ibm.xsp.event;

import com.ibm.xsp.complex.ValueBindingObjectImpl;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Client Event Handler.
 */
public final class ClientEventHandler extends ValueBindingObjectImpl {

    private String _type;
    private String _renderkit;
    private String _script;
    
    public String getRenderkit() {
        // The binding is only consulted while no local value is set, and its result is not stored,
        // so it is evaluated again on every call.
        if(_renderkit==null) {
            ValueBinding vb = getValueBinding("renderkit");
            if(vb!=null) {
                return (String)vb.getValue(getFacesContext());
            }
        }
        return _renderkit;
    }
    public void setRenderkit(String renderkit) {
        this._renderkit = renderkit;
    }
    
    public String getScript() {
        if(_script==null) {
            ValueBinding vb = getValueBinding("script");
            if(vb!=null) {
                return (String)vb.getValue(getFacesContext());
            }
        }
        return _script;
    }
    public void setScript(String script) {
        this._script = script;
    }

    public String getType() {
        if(_type==null) {
            ValueBinding vb = getValueBinding("type");
            if(vb!=null) {
                return (String)vb.getValue(getFacesContext());
            }
        }
        return _type;
    }
    public void setType(String type) {
        this._type = type;
    }

    public Object saveState(FacesContext context) {
        // Slot order here must match the casts in restoreState; slot 0 holds the superclass state.
        Object[] values = new Object[4];
        values[0] = super.saveState(context);
        values[1] = _type;
        values[2] = _renderkit;
        values[3] = _script;
        return values;
    }
    public void restoreState(FacesContext context, Object state) {
        // Expects exactly the array built by saveState; any other shape fails with a
        // ClassCastException or ArrayIndexOutOfBoundsException.
        Object[] values = (Object[])state;
        super.restoreState(context, values[0]);
        _type = (String)values[1];
        _renderkit = (String)values[2];
        _script = (String)values[3];
    }
}
