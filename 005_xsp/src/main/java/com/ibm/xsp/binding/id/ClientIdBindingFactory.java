/*
 * Creates client-id bindings for formulas under the "id" prefix. Both value and method bindings
 * keep only the first part of the split formula, as the component id to look up.
 */
package com.ibm.xsp.binding.id;

import com.ibm.xsp.binding.BindingFactory;
import com.ibm.xsp.util.ValueBindingUtil;

import javax.faces.application.Application;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;

/**
 * client id binding factory.
 */
public class ClientIdBindingFactory implements BindingFactory {
    
    /**
     * The prefix this factory answers to. ClientIdMethodBinding also uses it to rebuild its
     * expression string.
     */
    public static final String ID = "id";
    
    public String getPrefix() {
        return ID;
    }
    public ValueBinding createValueBinding(Application application, String formula) {
        String[] parts = ValueBindingUtil.splitFormula(ID, formula);
        return new ClientIdValueBinding(parts[0]);
    }

    public MethodBinding createMethodBinding(Application application, String formula, Class[] params) {
        String[] parts = ValueBindingUtil.splitFormula(ID, formula);
        return new ClientIdMethodBinding(parts[0]);
    }
}
