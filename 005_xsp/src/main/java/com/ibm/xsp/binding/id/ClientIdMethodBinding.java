/*
 * Method binding that, when invoked, turns a component id into that component's client id. It
 * searches from the binding's own component, or from the view root when there is none, and ignores
 * the parameters. The id is its only state and is kept through saveState and restoreState.
 */
package com.ibm.xsp.binding.id;

import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.ValueBindingUtil;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;

/**
 * ClientId method binding.
 */
public class ClientIdMethodBinding extends MethodBindingEx {
    
    private String _expression;
    
    public ClientIdMethodBinding(String expression) {
        _expression = expression;
    }

    /**
     * Leaves the id null until restoreState fills it.
     */
    public ClientIdMethodBinding() {
    }
    
    public Class getType(FacesContext context) throws MethodNotFoundException {
        return String.class;
    }

    public Object invoke(FacesContext context, Object[] params) throws EvaluationException, MethodNotFoundException {
        String id = _expression;
        UIComponent component = getComponent();
        // Without an owning component, the search starts at the view root.
        if(component==null) {
            component = context.getViewRoot();
        }
        // Get the component from its flat Id
        UIComponent found = FacesUtil.getComponentFor(component, id);
        if(found!=null) {
            return found.getClientId(context);
        }
        // An id that matches no component yields null, not an exception.
        return null;
    }

    public String getExpressionString() {
        String prefix = ClientIdBindingFactory.ID;
        return ValueBindingUtil.getExpressionString(prefix,_expression,1);
    }

    public Object saveState(FacesContext context) {
        // Slot 0 is the super state and slot 1 the id, in the order restoreState reads them.
        Object[] state = new Object[2];
        state[0] = super.saveState(context);
        state[1] = _expression;
        return state;
    }
    public void restoreState(FacesContext context, Object value) {
        Object[] values = (Object[])value;
        super.restoreState(context, values[0]);
        _expression = (String)values[1];
    }
}
