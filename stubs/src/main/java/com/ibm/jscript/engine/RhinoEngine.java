// Stand-in for the server-side script engine (com.ibm.jscript): runs script text on Rhino, joining its scopes to the script objects.
package com.ibm.jscript.engine;

import java.util.Iterator;
import java.util.Map;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.NativeJavaList;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

import com.ibm.jscript.ASTTree.ASTArgumentList;
import com.ibm.jscript.ASTTree.ASTNode;
import com.ibm.jscript.ASTTree.InterpretResult;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.JavaScriptException;
import com.ibm.jscript.parser.ParseException;
import com.ibm.jscript.std.ArrayObject;
import com.ibm.jscript.std.DateObject;
import com.ibm.jscript.std.FunctionObject;
import com.ibm.jscript.std.ObjectObject;
import com.ibm.jscript.types.BuiltinFunction;
import com.ibm.jscript.types.FBSBoolean;
import com.ibm.jscript.types.FBSDefaultObject;
import com.ibm.jscript.types.FBSGlobalObject;
import com.ibm.jscript.types.FBSNull;
import com.ibm.jscript.types.FBSNumber;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSReference;
import com.ibm.jscript.types.FBSReferenceByName;
import com.ibm.jscript.types.FBSString;
import com.ibm.jscript.types.FBSUndefined;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;
import com.ibm.jscript.types.GeneratedWrapperObject;
import com.ibm.jscript.types.JavaAccessObject;

/**
 * Script text is compiled by Rhino (interpreted mode, so a compiled script may run on any thread).
 * A run sees, in order: its own declarations, the parameters, the local object (the page's
 * variables and server functions), the declarations of the libraries, the global object, the
 * registry's global names and Rhino's standard objects. Formula names such as {@code @Left} are
 * written {@code $at$Left} for the parser and looked up under their own name.
 */
public final class RhinoEngine {

	private static final String AT = "$at$";

	private static final ContextFactory FACTORY = new ContextFactory() {
		protected boolean hasFeature(Context cx, int feature) {
			if (feature == Context.FEATURE_ENABLE_JAVA_MAP_ACCESS) {
				return true;
			}
			return super.hasFeature(cx, feature);
		}

		protected void onContextCreated(Context cx) {
			// Here Rhino compiles and runs the script text, in interpreted mode with the ES6
			// language level, unlike the IBM engine, which parses into its own syntax tree and
			// interprets that.
			cx.setOptimizationLevel(-1);
			cx.setLanguageVersion(Context.VERSION_ES6);
			super.onContextCreated(cx);
		}
	};

	private static ScriptableObject standardObjects;

	/** The scope of the run in progress on this thread, seen by library functions. */
	private static final ThreadLocal<EvalScope> currentScope = new ThreadLocal<EvalScope>();

	private RhinoEngine() {
	}

	private static Context enter(JSContext jsc) {
		Context cx = FACTORY.enterContext();
		cx.setWrapFactory(new ScriptWrapFactory(jsc));
		ClassLoader l = jsc.getClassLoader();
		if (l != null) {
			cx.setApplicationClassLoader(l);
		}
		return cx;
	}

	private static synchronized ScriptableObject standardObjects(Context cx) {
		if (standardObjects == null) {
			standardObjects = cx.initStandardObjects(null, true);
		}
		return standardObjects;
	}

	/**
	 * Writes each {@code @Name} outside strings, regular expressions and comments as
	 * {@code $at$Name}.
	 */
	static String rewriteFormulaNames(String text) {
		if (text.indexOf('@') < 0) {
			return text;
		}
		StringBuilder b = new StringBuilder(text.length() + 16);
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\'' || c == '`') {
				int j = i + 1;
				while (j < n && text.charAt(j) != c) {
					j += text.charAt(j) == '\\' ? 2 : 1;
				}
				j = Math.min(j, n - 1);
				b.append(text, i, j + 1);
				i = j;
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
				int j = text.indexOf('\n', i);
				j = j < 0 ? n - 1 : j;
				b.append(text, i, j + 1);
				i = j;
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				int j = text.indexOf("*/", i + 2);
				j = j < 0 ? n - 1 : j + 1;
				b.append(text, i, j + 1);
				i = j;
			} else if (c == '@' && i + 1 < n && Character.isJavaIdentifierStart(text.charAt(i + 1))) {
				b.append(AT);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	static String scriptName(String rhinoName) {
		return rhinoName.startsWith(AT) ? "@" + rhinoName.substring(AT.length()) : rhinoName;
	}

	/**
	 * A script with a top-level return (as page scripts are written) runs as the body of a function
	 * called with the script's this; other scripts keep the value of their last expression.
	 */
	public static Script compile(JSContext jsc, String text, String sourceName) throws ParseException {
		Context cx = enter(jsc);
		String js = rewriteFormulaNames(text);
		try {
			try {
				return cx.compileString(js, sourceName, 1, null);
			} catch (EvaluatorException ex) {
				// The IBM engine accepts a top-level return in a page script, but Rhino rejects it
				// as a syntax error. Only that error makes this stub compile the text again,
				// wrapped in a function called with this, so "return 1" becomes (function(){return
				// 1\n}).call(this) and yields 1. Any other syntax error goes on to become a
				// ParseException.
				if (!ScriptRuntime.getMessage0("msg.bad.return").equals(ex.details())) {
					throw ex;
				}
				return cx.compileString("(function(){" + js + "\n}).call(this)", sourceName, 1, null);
			}
		} catch (EvaluatorException ex) {
			throw new ParseException(ex.getMessage(), ex);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Runs a compiled script. With neither local object nor parameters the script runs straight in
	 * the global scope, so its declarations stay for the later runs (a library).
	 */
	public static FBSValue run(JSContext jsc, Script script, String text, String sourceName, FBSObject global, FBSObject local, FBSObject thisObj, FBSObject params) throws InterpretException {
		Context cx = enter(jsc);
		try {
			Scriptable globalScope = globalScope(cx, jsc, global);
			ProgramContext pc = new ProgramContext(jsc, global, local, thisObj, params);
			Scriptable scope = globalScope;
			if (local != null || params != null) {
				EvalScope s = new EvalScope(jsc, pc, local, params);
				s.setParentScope(globalScope);
				scope = s;
			}
			EvalScope previous = currentScope.get();
			if (scope instanceof EvalScope) {
				currentScope.set((EvalScope) scope);
			}
			try {
				Object result;
				if (thisObj != null && script instanceof Function) {
					Object t = toRhino(cx, scope, jsc, thisObj, null);
					Scriptable ts = t instanceof Scriptable ? (Scriptable) t : scope;
					result = ((Function) script).call(cx, scope, ts, ScriptRuntime.emptyArgs);
				} else {
					result = script.exec(cx, scope);
				}
				return fromRhino(jsc, result);
			} finally {
				currentScope.set(previous);
			}
		} catch (RhinoException ex) {
			throw toInterpretException(ex, text, sourceName);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Calls a script function with script values.
	 */
	public static FBSValue call(JSContext jsc, Callable fn, Scriptable scope, FBSObject thisObj, FBSValueVector args) throws InterpretException {
		Context cx = enter(jsc);
		try {
			Object[] a = new Object[args.size()];
			for (int i = 0; i < a.length; i++) {
				a[i] = toRhino(cx, scope, jsc, args.get(i), null);
			}
			Object t = thisObj != null ? toRhino(cx, scope, jsc, thisObj, null) : null;
			Scriptable ts = t instanceof Scriptable ? (Scriptable) t : ScriptableObject.getTopLevelScope(scope);
			return fromRhino(jsc, fn.call(cx, scope, ts, a));
		} catch (RhinoException ex) {
			throw toInterpretException(ex, null, null);
		} finally {
			Context.exit();
		}
	}

	/**
	 * A Java error thrown inside the script: the page framework's own (faces) exceptions, such as a
	 * converter or validator failure, and JVM errors pass through unchanged; script errors keep
	 * their own form; anything else is wrapped. All get the failing line.
	 */
	private static InterpretException toInterpretException(RhinoException ex, String text, String sourceName) {
		if (ex instanceof WrappedException) {
			Throwable t = ((WrappedException) ex).getWrappedException();
			if (t instanceof InterpretException) {
				return ((InterpretException) t).setLocation(text, ex.lineNumber(), frame(ex, sourceName));
			}
			if (t instanceof javax.faces.FacesException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			InterpretException ie = new InterpretException(t);
			return ie.setLocation(text, ex.lineNumber(), frame(ex, sourceName));
		}
		InterpretException ie = new InterpretException(ex, ex.details().replace(AT, "@"), null);
		return ie.setLocation(text, ex.lineNumber(), frame(ex, sourceName));
	}

	private static String frame(RhinoException ex, String sourceName) {
		String src = sourceName != null ? sourceName : ex.sourceName();
		return (src != null ? src : "script") + ":" + ex.lineNumber();
	}

	private static Scriptable globalScope(Context cx, JSContext jsc, FBSObject global) {
		GlobalScope g = null;
		if (global instanceof FBSGlobalObject) {
			Object s = ((FBSGlobalObject) global).getLibraryScope();
			if (s instanceof GlobalScope) {
				g = (GlobalScope) s;
			}
		}
		if (g == null) {
			g = new GlobalScope(jsc, global);
			g.setPrototype(standardObjects(cx));
			if (global instanceof FBSGlobalObject) {
				((FBSGlobalObject) global).setLibraryScope(g);
			}
		}
		return g;
	}

	/**
	 * The value of a name on an object, or null when the object does not define it.
	 */
	public static FBSValue lookup(FBSObject o, String name) throws InterpretException {
		FBSReference r = o.getPropertyReference(name);
		if (r == null) {
			return null;
		}
		if (r instanceof FBSReferenceByName.ResolvedReference || o.hasProperty(name)) {
			return r.getValue();
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Value conversion
	// ---------------------------------------------------------------------------------------------

	/**
	 * Script value to Rhino value; owner is the object a function was read from, which becomes its
	 * this when the script calls it without one.
	 */
	static Object toRhino(Context cx, Scriptable scope, JSContext jsc, FBSValue v, FBSObject owner) {
		if (v == null || v.isNull()) {
			return null;
		}
		if (v.isUndefined()) {
			return Undefined.instance;
		}
		if (v.isString()) {
			return v.stringValue();
		}
		if (v.isNumber()) {
			return Double.valueOf(v.numberValue());
		}
		if (v.isBoolean()) {
			return Boolean.valueOf(v.booleanValue());
		}
		if (v instanceof DateObject) {
			return cx.newObject(ScriptableObject.getTopLevelScope(scope), "Date", new Object[] { Double.valueOf(((DateObject) v).getTime()) });
		}
		if (v instanceof ArrayObject) {
			ArrayObject a = (ArrayObject) v;
			Object[] items = new Object[a.getArrayLength()];
			for (int i = 0; i < items.length; i++) {
				items[i] = toRhino(cx, scope, jsc, a.get(i), null);
			}
			return cx.newArray(ScriptableObject.getTopLevelScope(scope), items);
		}
		if (v instanceof FunctionObject && ((FunctionObject) v).getFunction() != null) {
			return ((FunctionObject) v).getFunction();
		}
		if (v instanceof JavaAccessObject) {
			Object o = ((JavaAccessObject) v).getJavaObject();
			Scriptable top = ScriptableObject.getTopLevelScope(scope);
			if (!(v instanceof GeneratedWrapperObject) && (o instanceof java.util.List || o.getClass().isArray())) {
				// Rhino's own wrappers give these their index access
				return cx.getWrapFactory().wrap(cx, top, o, null);
			}
			return new JavaObject(top, o, (JavaAccessObject) v);
		}
		return new ObjectAdapter(ScriptableObject.getTopLevelScope(scope), jsc, (FBSObject) v, owner);
	}

	/** Rhino value to script value. */
	public static FBSValue fromRhino(JSContext jsc, Object o) {
		if (o == null) {
			return FBSNull.nullValue;
		}
		if (o == Undefined.instance || o instanceof Undefined) {
			return FBSUndefined.undefinedValue;
		}
		if (o instanceof ObjectAdapter) {
			return ((ObjectAdapter) o).object;
		}
		if (o instanceof JavaObject) {
			return ((JavaObject) o).wrapper;
		}
		if (o instanceof Wrapper) {
			return FBSUtility.wrap(jsc, ((Wrapper) o).unwrap());
		}
		if (o instanceof CharSequence) {
			return FBSString.get(o.toString());
		}
		if (o instanceof Number) {
			return FBSNumber.get(((Number) o).doubleValue());
		}
		if (o instanceof Boolean) {
			return FBSBoolean.get(((Boolean) o).booleanValue());
		}
		if (o instanceof Scriptable) {
			Scriptable s = (Scriptable) o;
			String cn = s.getClassName();
			if ("Date".equals(cn)) {
				return new DateObject(jsc, (long) ScriptRuntime.toNumber(s));
			}
			if ("String".equals(cn)) {
				return FBSString.get(ScriptRuntime.toString(s));
			}
			if ("Number".equals(cn)) {
				return FBSNumber.get(ScriptRuntime.toNumber(s));
			}
			if ("Boolean".equals(cn)) {
				return FBSBoolean.get(ScriptRuntime.toBoolean(s));
			}
			if (s instanceof NativeArray) {
				NativeArray a = (NativeArray) s;
				long n = a.getLength();
				ArrayObject r = new ArrayObject(jsc, (int) n);
				for (int i = 0; i < n; i++) {
					r.addArrayValue(fromRhino(jsc, a.get(i, a)));
				}
				return r;
			}
			if (s instanceof Callable) {
				return new FunctionObject(jsc, (Callable) s, ScriptableObject.getTopLevelScope(s));
			}
			ObjectObject r = new ObjectObject(jsc);
			for (Object id : s.getIds()) {
				String name = String.valueOf(id);
				Object pv = id instanceof Integer ? s.get(((Integer) id).intValue(), s) : s.get(name, s);
				r.createProperty(name, 0, fromRhino(jsc, pv));
			}
			return r;
		}
		return FBSUtility.wrap(jsc, o);
	}

	private static FBSValueVector args(JSContext jsc, Object[] args) {
		FBSValueVector vv = new FBSValueVector();
		for (Object a : args) {
			vv.add(fromRhino(jsc, a));
		}
		return vv;
	}

	private static RuntimeException rethrow(JavaScriptException ex) {
		throw Context.throwAsScriptRuntimeEx(ex);
	}

	/** Sets the property of the script object when it has one; false when it has none. */
	private static boolean putScript(JSContext jsc, FBSObject o, String name, Object value) {
		if (o == null || !o.hasProperty(scriptName(name))) {
			return false;
		}
		try {
			o.put(scriptName(name), fromRhino(jsc, value));
		} catch (InterpretException ex) {
			throw rethrow(ex);
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// Scopes
	// ---------------------------------------------------------------------------------------------

	/** The scope of one run: parameters, then the local object. */
	static final class EvalScope extends ScriptableObject {
		private static final long serialVersionUID = 1L;
		private final transient JSContext jsc;
		final transient ProgramContext context;
		private final transient FBSObject local;
		private final transient FBSObject params;

		EvalScope(JSContext jsc, ProgramContext context, FBSObject local, FBSObject params) {
			this.jsc = jsc;
			this.context = context;
			this.local = local;
			this.params = params;
		}

		public String getClassName() {
			return "Scope";
		}

		private FBSObject holder(String name, FBSValue[] value) {
			try {
				String n = scriptName(name);
				if (params != null) {
					FBSValue v = lookup(params, n);
					if (v != null) {
						value[0] = v;
						return params;
					}
				}
				if (local != null) {
					FBSValue v = lookup(local, n);
					if (v != null) {
						value[0] = v;
						return local;
					}
				}
				return null;
			} catch (InterpretException ex) {
				throw rethrow(ex);
			}
		}

		public Object get(String name, Scriptable start) {
			Object v = super.get(name, start);
			if (v != NOT_FOUND) {
				return v;
			}
			FBSValue[] value = new FBSValue[1];
			FBSObject h = holder(name, value);
			if (h == null) {
				return NOT_FOUND;
			}
			return toRhino(Context.getCurrentContext(), this, jsc, value[0], h);
		}

		public boolean has(String name, Scriptable start) {
			return super.has(name, start) || holder(name, new FBSValue[1]) != null;
		}

		public void put(String name, Scriptable start, Object value) {
			if (super.has(name, start) || !putScript(jsc, params, name, value)) {
				super.put(name, start, value);
			}
		}
	}

	/** The library declarations, then the global object's properties and the registry. */
	static final class GlobalScope extends ScriptableObject {
		private static final long serialVersionUID = 1L;
		private final transient JSContext jsc;
		private final transient FBSObject global;

		GlobalScope(JSContext jsc, FBSObject global) {
			this.jsc = jsc;
			this.global = global;
		}

		public String getClassName() {
			return "global";
		}

		private FBSValue find(String name) {
			try {
				String n = scriptName(name);
				if (global != null) {
					FBSValue v = lookup(global, n);
					if (v != null) {
						return v;
					}
				}
				return jsc.getRegistry().findGlobal(n);
			} catch (InterpretException ex) {
				throw rethrow(ex);
			}
		}

		/**
		 * After the library declarations, the global object, the registry and the standard objects
		 * (found through the prototype), a name is looked up in the run in progress, so library
		 * functions see the page's variables and functions.
		 */
		public Object get(String name, Scriptable start) {
			Object v = super.get(name, start);
			if (v != NOT_FOUND) {
				return v;
			}
			FBSValue f = find(name);
			if (f != null) {
				return toRhino(Context.getCurrentContext(), this, jsc, f, global);
			}
			EvalScope run = runScope(name);
			return run != null ? run.get(name, run) : NOT_FOUND;
		}

		public boolean has(String name, Scriptable start) {
			if (super.has(name, start) || find(name) != null) {
				return true;
			}
			EvalScope run = runScope(name);
			return run != null && run.has(name, run);
		}

		private EvalScope runScope(String name) {
			Scriptable standard = getPrototype();
			if (standard != null && ScriptableObject.hasProperty(standard, name)) {
				return null;
			}
			EvalScope run = currentScope.get();
			return run != null && run.getParentScope() == this ? run : null;
		}

		public void put(String name, Scriptable start, Object value) {
			if (super.has(name, start) || !putScript(jsc, global, name, value)) {
				super.put(name, start, value);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Objects
	// ---------------------------------------------------------------------------------------------

	/** A script object (or server function) seen from Rhino. */
	static final class ObjectAdapter extends ScriptableObject implements Function {
		private static final long serialVersionUID = 1L;
		private final transient JSContext jsc;
		final transient FBSObject object;
		private final transient FBSObject owner;

		ObjectAdapter(Scriptable scope, JSContext jsc, FBSObject object, FBSObject owner) {
			this.jsc = jsc;
			this.object = object;
			this.owner = owner;
			setParentScope(scope);
			setPrototype(object.supportCall() ? ScriptableObject.getFunctionPrototype(scope) : ScriptableObject.getObjectPrototype(scope));
		}

		public String getClassName() {
			return object.supportCall() ? "Function" : "Object";
		}

		public String getTypeOf() {
			return object.supportCall() ? "function" : "object";
		}

		public Object get(String name, Scriptable start) {
			try {
				FBSValue v = lookup(object, scriptName(name));
				return v != null ? toRhino(Context.getCurrentContext(), getParentScope(), jsc, v, object) : NOT_FOUND;
			} catch (InterpretException ex) {
				throw rethrow(ex);
			}
		}

		public Object get(int index, Scriptable start) {
			return get(Integer.toString(index), start);
		}

		public boolean has(String name, Scriptable start) {
			return object.hasProperty(scriptName(name));
		}

		public void put(String name, Scriptable start, Object value) {
			try {
				object.put(scriptName(name), fromRhino(jsc, value));
			} catch (InterpretException ex) {
				throw rethrow(ex);
			}
		}

		public void put(int index, Scriptable start, Object value) {
			put(Integer.toString(index), start, value);
		}

		public Object[] getIds() {
			if (object instanceof FBSDefaultObject) {
				java.util.List<Object> ids = new java.util.ArrayList<Object>();
				for (Iterator<String> it = ((FBSDefaultObject) object).getPropertyNames(); it.hasNext();) {
					ids.add(it.next());
				}
				return ids.toArray();
			}
			return new Object[0];
		}

		public Object getDefaultValue(Class<?> hint) {
			if (hint == ScriptRuntime.NumberClass) {
				return Double.valueOf(object.numberValue());
			}
			return object.stringValue();
		}

		public boolean hasInstance(Scriptable instance) {
			return object.hasInstance(fromRhino(jsc, instance));
		}

		/**
		 * this is the object the function was called on, else the object it was read from (the
		 * page's local object for a server function).
		 */
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			FBSObject self = owner;
			if (thisObj instanceof ObjectAdapter) {
				self = ((ObjectAdapter) thisObj).object;
			} else if (thisObj instanceof JavaObject) {
				self = ((JavaObject) thisObj).wrapper;
			}
			IExecutionContext ec = null;
			for (Scriptable s = scope; s != null && ec == null; s = s.getParentScope()) {
				if (s instanceof EvalScope) {
					ec = ((EvalScope) s).context;
				}
			}
			if (ec == null) {
				ec = new ProgramContext(jsc, null, null, self, null);
			}
			try {
				if (object instanceof BuiltinFunction) {
					// the node form of the call (@If, @Return...), over the arguments already evaluated
					final FBSValueVector v = args(jsc, args);
					java.util.List<ASTNode> slots = new java.util.ArrayList<ASTNode>();
					for (int i = 0; i < v.size(); i++) {
						final FBSValue value = v.get(i);
						slots.add(new ASTNode() {
							public boolean interpret(ASTNode caller, IExecutionContext context, InterpretResult result) {
								result.setNormal(value);
								return true;
							}
						});
					}
					InterpretResult r = new InterpretResult();
					((BuiltinFunction) object).call(ec, null, new ASTArgumentList(slots), self, r);
					return toRhino(cx, scope, jsc, r.getFBSValue(), null);
				}
				return toRhino(cx, scope, jsc, object.call(ec, args(jsc, args), self), null);
			} catch (JavaScriptException ex) {
				throw rethrow(ex);
			}
		}

		public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
			try {
				IExecutionContext ec = new ProgramContext(jsc, null, null, null, null);
				Object r = toRhino(cx, scope, jsc, object.construct(ec, args(jsc, args)), null);
				return ScriptRuntime.toObject(cx, scope, r);
			} catch (InterpretException ex) {
				throw rethrow(ex);
			}
		}
	}

	/**
	 * A Java object seen from Rhino: its methods and fields by reflection, the methods listed by its
	 * wrapper, then its properties through the context's property resolver.
	 */
	static final class JavaObject extends NativeJavaObject {
		private static final long serialVersionUID = 1L;
		final transient JavaAccessObject wrapper;

		JavaObject(Scriptable scope, Object javaObject, JavaAccessObject wrapper) {
			super(scope, javaObject, javaObject.getClass());
			this.wrapper = wrapper;
		}

		public Object get(String name, Scriptable start) {
			if (wrapper instanceof GeneratedWrapperObject) {
				FBSObject f = ((GeneratedWrapperObject) wrapper).getMethodMap().find(name);
				if (f != null) {
					return toRhino(Context.getCurrentContext(), getParentScope(), wrapper.getJSContext(), f, wrapper);
				}
			}
			if (super.has(name, start)) {
				return super.get(name, start);
			}
			try {
				FBSValue v = wrapper.get(name);
				return v.isUndefined() ? NOT_FOUND : toRhino(Context.getCurrentContext(), getParentScope(), wrapper.getJSContext(), v, wrapper);
			} catch (InterpretException ex) {
				throw rethrow(ex);
			}
		}

		public boolean has(String name, Scriptable start) {
			return super.has(name, start) || wrapper.hasProperty(name);
		}

		public void put(String name, Scriptable start, Object value) {
			if (super.has(name, start)) {
				super.put(name, start, value);
				return;
			}
			try {
				wrapper.put(name, fromRhino(wrapper.getJSContext(), value));
			} catch (InterpretException ex) {
				throw rethrow(ex);
			}
		}
	}

	/** The text of a Java list or array, as a script array's: its elements joined with ",". */
	static String join(Scriptable list) {
		StringBuilder b = new StringBuilder();
		int n = list.getIds().length;
		for (int i = 0; i < n; i++) {
			Object e = list.get(i, list);
			b.append(i > 0 ? "," : "").append(e == null || e instanceof Undefined ? "" : ScriptRuntime.toString(e));
		}
		return b.toString();
	}

	/**
	 * Java values returned by Java methods: maps, lists and arrays keep Rhino's own access by key and
	 * index (lists and arrays turn into text as script arrays do), other objects get their script
	 * wrapper.
	 */
	static final class ScriptWrapFactory extends WrapFactory {
		private final JSContext jsc;

		ScriptWrapFactory(JSContext jsc) {
			this.jsc = jsc;
			setJavaPrimitiveWrap(false);
		}

		public Object wrap(Context cx, Scriptable scope, Object obj, Class<?> staticType) {
			if (obj == null || !obj.getClass().isArray()) {
				return super.wrap(cx, scope, obj, staticType);
			}
			return new NativeJavaArray(scope, obj) {
				private static final long serialVersionUID = 1L;

				public Object getDefaultValue(Class<?> hint) {
					return join(this);
				}
			};
		}

		public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
			if (javaObject instanceof java.util.List) {
				return new NativeJavaList(scope, javaObject) {
					private static final long serialVersionUID = 1L;

					public Object getDefaultValue(Class<?> hint) {
						return join(this);
					}
				};
			}
			if (javaObject instanceof Map) {
				return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
			}
			FBSValue v = FBSUtility.wrap(jsc, javaObject);
			if (v instanceof JavaAccessObject) {
				return new JavaObject(scope, javaObject, (JavaAccessObject) v);
			}
			Object r = toRhino(cx, scope, jsc, v, null);
			return r instanceof Scriptable ? (Scriptable) r : super.wrapAsJavaObject(cx, scope, javaObject, staticType);
		}
	}
}
