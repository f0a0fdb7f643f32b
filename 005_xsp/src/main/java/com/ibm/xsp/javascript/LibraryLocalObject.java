package com.ibm.xsp.javascript;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.BuiltinFunction;

import javax.faces.context.FacesContext;

/**
 * Scope for script libraries: names resolve only through the JSF variable resolver, and no builtin
 * functions are offered.
 */
public final class LibraryLocalObject extends AbstractLocalObject {

	public LibraryLocalObject(JSContext jsContext) {
		super(jsContext);

	}

	private boolean isValidGlobalName(String name) {
		// Every name is currently accepted
		return true;
	}

	/**
	 * Presence means a non-null value, so a variable that resolves to null counts as absent.
	 */
	protected boolean hasAttribute(FacesContext context, String name) {
		if (isValidGlobalName(name)) {
			// In JSF the get operation does not throw exceptions; It is return
			// value we need to check
			Object value = resolveVariable(context, name);
			if (value != null) {
				return true;
			}
		}
		return false;
	}

	protected Object resolveAttribute(FacesContext context, String name) {
		if (isValidGlobalName(name)) {
			Object object = resolveVariable(context, name);
			return object;
		}
		return null;
	}

	private Object resolveVariable(FacesContext context, String name) {
		// What follows is JSF specific
		Object value = context.getApplication().getVariableResolver()
				.resolveVariable(context, name);
		return value;
	}

	protected BuiltinFunction getBuiltinFunction(FacesContext context,
			String name) {
		return null;
	}
}
