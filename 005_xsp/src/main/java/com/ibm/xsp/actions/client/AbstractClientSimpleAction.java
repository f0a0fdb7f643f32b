package com.ibm.xsp.actions.client;

import com.ibm.xsp.binding.MethodBindingEx;

import javax.faces.context.FacesContext;
import javax.faces.el.MethodNotFoundException;

/**
 * Simple action run in the browser: invoking it gives the client script text.
 */
public abstract class AbstractClientSimpleAction extends MethodBindingEx {

	@Override
	public Class<?> getType(FacesContext context) throws MethodNotFoundException {
		// Invoking gives the client script text, hence String.
		return String.class;
	}
}
