// Stand-in for the server-side script engine (com.ibm.jscript): the shared engine settings, registry and parsed-script cache.
package com.ibm.jscript;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ibm.commons.util.SystemCache;
import com.ibm.jscript.engine.IExecutionContext;
import com.ibm.jscript.json.JsonJavaScriptFactory;
import com.ibm.jscript.parser.ParseException;
import com.ibm.jscript.types.FBSReference;
import com.ibm.jscript.types.FBSType;
import com.ibm.jscript.types.Registry;

public class JSContext {

	public static boolean ENABLE_JSDEBUGGER = false;

	private static final JSContext staticContext = new JSContext();
	private static DebuggerRuntime debuggerRuntime;

	/** Runs a library's parsed text in the scope the host chooses. */
	public interface LibraryInitializer {
		void evaluateLibrary(ILibrary library, JSExpression expr) throws InterpretException;
	}

	/** A named script library. */
	public interface ILibrary {
		String getName();
	}

	/** How scripts read and write properties of plain Java objects. */
	public static abstract class PropertyResolver {
		public abstract IValue getProperty(Object object, String propertyName) throws InterpretException;

		public abstract boolean putProperty(Object object, String propertyName, IValue value) throws InterpretException;
	}

	/** What the debugger shows as globals. */
	public interface DebugFacade {
		Map<String, FBSReference> getGlobals(IExecutionContext context);
	}

	/** Where the debugger finds the source of a running script. */
	public interface DebuggerRuntime {
		String getSourceContainer(IExecutionContext theContext);
	}

	private final Registry registry = new Registry(this);
	private final SystemCache expressionCache = new SystemCache("JavaScript expressions", 400, "ibm.jscript.cachesize");
	private final List<FBSType.SimpleDesignTimeClassLoader> designTimeClassLoaders = new ArrayList<FBSType.SimpleDesignTimeClassLoader>();
	private LibraryInitializer libraryInitializer;
	private PropertyResolver propertyResolver;
	private DebugFacade debugFacade;
	private JsonJavaScriptFactory jsonFactory;

	public static JSContext getStaticContext() {
		return staticContext;
	}

	public static boolean isDebugAllowed() {
		return ENABLE_JSDEBUGGER;
	}

	public static void setDebuggerRuntime(DebuggerRuntime runtime) {
		debuggerRuntime = runtime;
	}

	public Registry getRegistry() {
		return registry;
	}

	public SystemCache getExpressionCache() {
		return expressionCache;
	}

	/**
	 * Parses the text once; equal texts share the parsed form while it stays in the cache.
	 */
	public JSExpression getExpression(String text) throws ParseException {
		String key = text != null ? text : "";
		JSExpression e = (JSExpression) expressionCache.get(key);
		if (e == null) {
			e = new JSExpression(this, key);
			expressionCache.put(key, e);
		}
		return e;
	}

	/**
	 * Libraries are not loaded by name in this engine: their text is evaluated into the global object.
	 */
	public boolean hasJSLibrary() {
		return false;
	}

	public void setLibraryInitializer(LibraryInitializer initializer) {
		libraryInitializer = initializer;
	}

	public void setPropertyResolver(PropertyResolver resolver) {
		propertyResolver = resolver;
	}

	public PropertyResolver getPropertyResolver() {
		return propertyResolver;
	}

	public void setDebugFacade(DebugFacade facade) {
		debugFacade = facade;
	}

	public void addDesignTimeClassLoader(FBSType.SimpleDesignTimeClassLoader loader) {
		designTimeClassLoaders.add(loader);
	}

	/**
	 * The loader scripts see Java classes through: the last registered design-time loader, else
	 * the thread's.
	 */
	public ClassLoader getClassLoader() {
		if (!designTimeClassLoaders.isEmpty()) {
			return designTimeClassLoaders.get(designTimeClassLoaders.size() - 1).getClassLoader();
		}
		return Thread.currentThread().getContextClassLoader();
	}

	public synchronized JsonJavaScriptFactory getJsonFactory() {
		if (jsonFactory == null) {
			jsonFactory = new JsonJavaScriptFactory(this);
		}
		return jsonFactory;
	}
}
