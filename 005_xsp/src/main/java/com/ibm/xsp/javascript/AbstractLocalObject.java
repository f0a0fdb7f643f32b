/*
 * Script object that resolves property reads on demand against the current FacesContext.
 * Subclasses supply attribute lookup and built-in function lookup; get, getPropertyReference and
 * hasProperty each consult attributes first, then functions. Writes by name or index, indexed
 * reads, construction and Java conversion all throw InterpretException. Each lookup fetches
 * FacesContext.getCurrentInstance() afresh, so the object must be used on a thread with an active
 * faces request.
 */
package com.ibm.xsp.javascript;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.engine.IExecutionContext;
import com.ibm.jscript.types.BuiltinFunction;
import com.ibm.jscript.types.FBSNull;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSReference;
import com.ibm.jscript.types.FBSReferenceByName;
import com.ibm.jscript.types.FBSType;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;

import javax.faces.context.FacesContext;

public abstract class AbstractLocalObject extends FBSObject {
	public AbstractLocalObject(JSContext context) {
		super(context);
	}

	protected abstract boolean hasAttribute(FacesContext context, String name);

	protected abstract Object resolveAttribute(FacesContext context,
			String name);

	protected abstract BuiltinFunction getBuiltinFunction(
			FacesContext context, String name);

	public FBSObject construct(IExecutionContext context, FBSValueVector vv)
			throws InterpretException {
		throw new InterpretException();
	}

	public boolean supportConstruct() {
		return false;
	}

	public boolean hasInstance(FBSValue v) {
		return false;
	}

	public FBSValue call(IExecutionContext context, FBSValueVector vv,
			FBSObject thisObj) throws InterpretException {
		return null;
	}

	public boolean supportCall() {
		return true;
	}

	public void put(String name, FBSValue v) throws InterpretException {
		throw new InterpretException();
	}

	/**
	 * Returns null rather than a reference when neither an attribute nor a function matches, so a
	 * caller can tell a missing name apart from a resolved one.
	 */
	public FBSReference getPropertyReference(String s)
			throws InterpretException {
		FBSValue v = _get(s);
		if (v != null) {
			return new FBSReferenceByName.ResolvedReference(this, s, v);
		}
		return null;
	}

	/**
	 * A missing name reads as the script null value, never as a Java null.
	 */
	public FBSValue get(String name) throws InterpretException {
		FBSValue v = _get(name);
		return v != null ? v : FBSNull.nullValue;
	}

	/**
	 * An attribute wins over a function of the same name, and a non-null attribute is wrapped for
	 * this object's script context; null means both lookups failed.
	 */
	private final FBSValue _get(String name) throws InterpretException {
		FacesContext context = FacesContext.getCurrentInstance();
		Object o = resolveAttribute(context, name);
		if (o != null) {
			return FBSUtility.wrap(getJSContext(), o);
		}
		BuiltinFunction f = getBuiltinFunction(context, name);
		if (f != null) {
			return f;
		}
		return null;
	}

	public void put(int v, FBSValue value) throws InterpretException {
		throw new InterpretException();
	}

	public FBSValue get(int v) throws InterpretException {
		throw new InterpretException();
	}

	/**
	 * Answers from hasProperty, although put itself throws for every name.
	 */
	public boolean canPut(String name) {
		return hasProperty(name);
	}

	/**
	 * Uses hasAttribute rather than resolveAttribute, so subclasses decide existence separately
	 * from producing the value.
	 */
	public boolean hasProperty(String name) {
		FacesContext context = FacesContext.getCurrentInstance();

		// Test for attribute
		if (hasAttribute(context, name)) {
			return true;
		}
		// Test for function
		if (getBuiltinFunction(context, name) != null) {
			return true;
		}
		return false;
	}

	public FBSType getFBSType(JSContext context) {
		return FBSType.getTypeFromValue(context, this);
	}

	public Object toJavaObject(Class cls) throws InterpretException {
		throw new InterpretException();
	}

	public boolean isJavaNative() {
		return false;
	}

	public boolean isJavaAssignableTo(Class cls) {
		return false;
	}
}
