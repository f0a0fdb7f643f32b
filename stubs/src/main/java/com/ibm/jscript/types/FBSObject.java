// Stand-in for the server-side script engine (com.ibm.jscript): base of script objects.
package com.ibm.jscript.types;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.JavaScriptException;
import com.ibm.jscript.engine.IExecutionContext;

/**
 * An object without properties of its own; subclasses add storage, calls or Java access.
 */
public abstract class FBSObject extends FBSValue {
	private static final long serialVersionUID = 1L;

	private transient JSContext jsContext;

	public FBSObject(JSContext jsContext) {
		this.jsContext = jsContext;
	}

	public JSContext getJSContext() {
		return jsContext != null ? jsContext : JSContext.getStaticContext();
	}

	public boolean isObject() {
		return true;
	}

	public String getTypeAsString() {
		return "Object";
	}

	public String stringValue() {
		return "[object " + getTypeAsString() + "]";
	}

	public double numberValue() {
		return Double.NaN;
	}

	public boolean booleanValue() {
		return true;
	}

	/**
	 * A script object is its own Java form.
	 */
	public Object toJavaObject() {
		return this;
	}

	public FBSValue get(String name) throws InterpretException {
		return FBSUndefined.undefinedValue;
	}

	public void put(String name, FBSValue value) throws InterpretException {
		throw new InterpretException(null, "Cannot set property {0}", new Object[] { name });
	}

	public FBSValue get(int index) throws InterpretException {
		return get(Integer.toString(index));
	}

	public void put(int index, FBSValue value) throws InterpretException {
		put(Integer.toString(index), value);
	}

	public boolean hasProperty(String name) {
		return false;
	}

	public boolean canPut(String name) {
		return true;
	}

	public FBSReference getPropertyReference(String name) throws InterpretException {
		return new FBSReferenceByName(this, name);
	}

	public FBSObject construct(IExecutionContext context, FBSValueVector args) throws InterpretException {
		throw new InterpretException(null, "{0} is not a constructor", new Object[] { getTypeAsString() });
	}

	public boolean supportConstruct() {
		return false;
	}

	public boolean hasInstance(FBSValue v) {
		return false;
	}

	public FBSValue call(IExecutionContext context, FBSValueVector args, FBSObject thisObj) throws JavaScriptException {
		throw new InterpretException(null, "{0} is not a function", new Object[] { getTypeAsString() });
	}

	public boolean supportCall() {
		return false;
	}

	public FBSType getFBSType(JSContext context) {
		return FBSType.getTypeFromValue(context, this);
	}

	public boolean isJavaNative() {
		return false;
	}

	public boolean isJavaAssignableTo(Class c) {
		return false;
	}
}
