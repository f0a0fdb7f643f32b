/*
 * Local scope for one server-side evaluation, created by JavaScriptInterpreter around the object
 * being evaluated. A name first goes through the application's JSF variable resolver, with
 * "facesContext" falling back to the current FacesContext. It then goes through every registered
 * JavaScriptFactory in order, and the first non-null function wins.
 */
package com.ibm.xsp.javascript;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.BuiltinFunction;
import com.ibm.xsp.application.ApplicationEx;

import java.util.Iterator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public final class ServerSideLocalObject extends AbstractLocalObject {
	private UIComponent _component;
	private static final String FACES_CONTEXT = "facesContext";

	public ServerSideLocalObject(JSContext jsContext, Object _this) {
		super(jsContext);
		// The cast requires this to be a UIComponent or null; any other object throws
		// ClassCastException when the interpreter builds the scope.
		_component = (UIComponent) _this;
	}

	public UIComponent getComponent() {
		return _component;
	}

	public FacesContext getFacesContext() {
		return FacesContext.getCurrentInstance();
	}

	protected boolean hasAttribute(FacesContext context, String name) {
		Object value = resolveVariable(context, name);
		if (value != null) {
			return true;
		}
		return false;
	}

	protected Object resolveAttribute(FacesContext context, String name) {
		Object object = resolveVariable(context, name);
		return object;

	}

	protected BuiltinFunction getBuiltinFunction(FacesContext context,
			String name) {
		// The cast requires the application to be an ApplicationEx.
		ApplicationEx application = (ApplicationEx) context.getApplication();
		for (Iterator<?> it = application.getFactoryLookup().getFactories(
				JavaScriptFactory.class); it.hasNext();) {
			JavaScriptFactory factory = (JavaScriptFactory) it.next();
			BuiltinFunction function = factory.getFunction(name);
			if (function != null) {
				return function;
			}
		}
		return null;
	}

	private Object resolveVariable(FacesContext context, String name) {
		// What follows is JSF specific
		Object value = context.getApplication().getVariableResolver()
				.resolveVariable(context, name);
		// The fallback applies only when the resolver returns null, so a real variable named
		// facesContext takes precedence.
		if (value == null) {
			if (FACES_CONTEXT.equals(name)) {
				value = context;
			}
		}
		return value;
	}
}
