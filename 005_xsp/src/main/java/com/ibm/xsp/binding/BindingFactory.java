package com.ibm.xsp.binding;

import javax.faces.application.Application;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;

/**
 * Creates the bindings of one expression language, chosen by the prefix of the expression
 * (e.g. "javascript" in #{javascript:...}).
 */
public interface BindingFactory {

	String getPrefix();

	ValueBinding createValueBinding(Application application, String formula);

	/**
	 * params are the parameter types the method binding is invoked with.
	 */
	MethodBinding createMethodBinding(Application application, String formula, Class[] params);
}
