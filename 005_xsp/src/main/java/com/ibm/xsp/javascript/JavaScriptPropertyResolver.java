/*
 * EL property resolver that reads and writes properties of script objects through one shared
 * instance. Every type lookup reports Object, and nothing is reported read-only. Reads convert
 * script values with toJavaObject; writes wrap Java values with the current thread's JSContext.
 * Any InterpretException is rethrown as EvaluationException, and the casts require an FBSObject
 * base and a String property name.
 */
package com.ibm.xsp.javascript;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.xsp.util.JavaScriptUtil;

import javax.faces.el.EvaluationException;
import javax.faces.el.PropertyNotFoundException;
import javax.faces.el.PropertyResolver;

/**
 * JavaScript property resolver.
 * <p>
 * Resolves and sets properties of JavaScript objects by name or index.
 * </p>
 */
public class JavaScriptPropertyResolver extends PropertyResolver {
	/**
	 * Shared instance returned by JavaScriptPropertyResolverFactory.
	 */
	public static final JavaScriptPropertyResolver instance = new JavaScriptPropertyResolver();

	protected JavaScriptPropertyResolver() {
		// Nothing
	}

	public Class getType(Object base, int index)
			throws EvaluationException, PropertyNotFoundException {
		return Object.class;
	}

	public Class getType(Object base, Object property)
			throws EvaluationException, PropertyNotFoundException {
		return Object.class;
	}

	/**
	 * Index reads go through get(int), which AbstractLocalObject implements by throwing, so on
	 * such objects this ends in EvaluationException.
	 */
	public Object getValue(Object base, int index)
			throws EvaluationException, PropertyNotFoundException {
		try {
			FBSObject fbsValue = (FBSObject) base;
			return fbsValue.get(index).toJavaObject();
		} catch (InterpretException ex) {
			throw new EvaluationException(ex);
		}
	}

	/**
	 * On an AbstractLocalObject a missing name comes back as its script null value converted to
	 * Java, not as an exception.
	 */
	public Object getValue(Object base, Object property)
			throws EvaluationException, PropertyNotFoundException {
		try {
			FBSObject fbsValue = (FBSObject) base;
			return fbsValue.get((String) property).toJavaObject();
		} catch (InterpretException ex) {
			throw new EvaluationException(ex);
		}
	}

	public boolean isReadOnly(Object base, int index)
			throws EvaluationException, PropertyNotFoundException {
		return false;
	}

	public boolean isReadOnly(Object base, Object property)
			throws EvaluationException, PropertyNotFoundException {
		return false;
	}

	public void setValue(Object base, int index, Object value)
			throws EvaluationException, PropertyNotFoundException {
		try {
			FBSObject fbsValue = (FBSObject) base;
			fbsValue.put(index, FBSUtility.wrap(JavaScriptUtil.getJSContext(),
					value));
		} catch (InterpretException ex) {
			throw new EvaluationException(ex);
		}
	}

	/**
	 * On an AbstractLocalObject every named write throws InterpretException, which surfaces here
	 * as EvaluationException.
	 */
	public void setValue(Object base, Object property, Object value)
			throws EvaluationException, PropertyNotFoundException {
		try {
			FBSObject fbsValue = (FBSObject) base;
			fbsValue.put((String) property, FBSUtility.wrap(JavaScriptUtil
					.getJSContext(), value));
		} catch (InterpretException ex) {
			throw new EvaluationException(ex);
		}
	}
}
