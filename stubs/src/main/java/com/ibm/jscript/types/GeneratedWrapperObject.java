// Stand-in for the server-side script engine (com.ibm.jscript): a Java object whose script methods are listed in a method map.
package com.ibm.jscript.types;

import java.util.HashMap;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;

public abstract class GeneratedWrapperObject extends JavaWrapperObject {
	private static final long serialVersionUID = 1L;

	/** Message when a wrapped method fails: {0} type, {1} call. */
	public static final String STRING_3 = "Error while calling method ''{1}'' of ''{0}''";
	/** Message when no method matches the call: {0} type, {1} call. */
	public static final String STRING_4 = "Method ''{1}'' of ''{0}'' does not accept these arguments";

	/** The script methods of one Java class, by name; the parent map holds inherited ones. */
	public static class MethodMap extends HashMap<String, FBSObject> {
		private static final long serialVersionUID = 1L;
		private final MethodMap parent;

		public MethodMap(JSContext cx, Class<?> wrappedClass, MethodMap parent) {
			this.parent = parent;
		}

		/** The method of this class or of the parent map. */
		public FBSObject find(String name) {
			FBSObject f = get(name);
			if (f == null && parent != null) {
				return parent.find(name);
			}
			return f;
		}
	}

	/** A wrapped method; index tells the generated call which Java method to run. */
	public static abstract class Function extends BuiltinFunction {
		private static final long serialVersionUID = 1L;
		protected final int index;

		public Function(JSContext cx, String label, int index) {
			super(cx, label);
			this.index = index;
		}

		protected abstract MethodMap getMethodMap();

		protected abstract Class<?> getWrappedClass();

		/**
		 * Whether the arguments fit the Java parameter types: text takes any value but an
		 * object, numbers and booleans need their kind, other classes need null or a match.
		 */
		protected boolean canCall(FBSValueVector args, Class<?>... types) {
			if (args.size() != types.length) {
				return false;
			}
			for (int i = 0; i < types.length; i++) {
				FBSValue v = args.get(i);
				Class<?> t = types[i];
				if (t == Object.class) {
					continue;
				}
				if (t == String.class) {
					if (v.isObject() && !(v.toJavaObject() instanceof String)) {
						return false;
					}
				} else if (t == Boolean.TYPE || t == Boolean.class) {
					if (!v.isBoolean()) {
						return false;
					}
				} else if (t == Character.TYPE) {
					if (!v.isString() || v.stringValue().length() == 0) {
						return false;
					}
				} else if (t.isPrimitive() || Number.class.isAssignableFrom(t)) {
					if (!v.isNumber()) {
						return false;
					}
				} else if (!v.isNull() && !v.isUndefined()) {
					// a script array goes where its Java form (a Vector) fits
					if (!(v instanceof FBSObject) || !(t.isInstance(v.toJavaObject()) || v.isArray() && t.isAssignableFrom(java.util.Vector.class))) {
						return false;
					}
				}
			}
			return true;
		}

		/** The call as text, e.g. getItemValue(string), for error messages. */
		protected String getFunctionString(FBSValueVector args) {
			StringBuilder b = new StringBuilder(getFunctionName());
			b.append('(');
			for (int i = 0; i < args.size(); i++) {
				if (i > 0) {
					b.append(", ");
				}
				FBSValue v = args.get(i);
				b.append(v.isObject() ? ((FBSObject) v).getTypeAsString() : FBSType.getTypeFromValue(getJSContext(), v).getName());
			}
			b.append(')');
			return b.toString();
		}
	}

	/** The global constructor name of a wrapped class; it builds no instances. */
	public static abstract class EmptyConstructor extends FBSObject {
		private static final long serialVersionUID = 1L;
		private final String typeName;

		public EmptyConstructor(JSContext cx, String typeName) {
			super(cx);
			this.typeName = typeName;
		}

		protected abstract MethodMap getMethodMap();

		protected abstract Class<?> getWrappedClass();

		public String getTypeAsString() {
			return typeName;
		}

		/** Any wrapped object of the class counts as an instance. */
		public boolean hasInstance(FBSValue v) {
			return v instanceof FBSObject && ((FBSObject) v).isJavaAssignableTo(getWrappedClass());
		}
	}

	private final String typeName;

	public GeneratedWrapperObject(JSContext cx, Object wrappedObject, String typeName) {
		super(cx, wrappedObject);
		this.typeName = typeName;
	}

	public abstract MethodMap getMethodMap();

	public abstract Class<?> getWrappedClass();

	public String getTypeAsString() {
		return typeName;
	}

	/**
	 * Listed methods first, then the properties the resolver finds.
	 */
	public FBSValue get(String name) throws InterpretException {
		FBSObject f = getMethodMap().find(name);
		if (f != null) {
			return f;
		}
		return super.get(name);
	}

	public boolean hasProperty(String name) {
		return getMethodMap().find(name) != null || super.hasProperty(name);
	}
}
