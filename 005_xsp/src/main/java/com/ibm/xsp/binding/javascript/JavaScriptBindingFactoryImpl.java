/*
 * Creates JavaScript value and method bindings for the "javascript" prefix. Each extracts the
 * script text from the formula and hands it to the binding, together with the parameter types for
 * method bindings; the binding parses the script later, on first use.
 */
package com.ibm.xsp.binding.javascript;

import com.ibm.xsp.binding.BindingFactory;
import com.ibm.xsp.util.ValueBindingUtil;

import javax.faces.application.Application;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;

/**
 * JavaScript binding factory.
 */
public class JavaScriptBindingFactoryImpl implements BindingFactory {

    /**
     * Also read by both JavaScript bindings when they rebuild their expression strings.
     */
    public static final String JAVASCRIPT = "javascript";

    public String getPrefix() {
        return JAVASCRIPT;
    }
    public ValueBinding createValueBinding(Application application, String formula) {
        String script = ValueBindingUtil.parseSimpleExpression(formula);
        return new JavaScriptValueBinding(script);
    }

    public MethodBinding createMethodBinding(Application application, String formula, Class[] params) {
        String script = ValueBindingUtil.parseSimpleExpression(formula);
        return new JavaScriptMethodBinding(script,params);
    }
}
