/*
 * Looks up server-side built-in script functions by name, reading them from one XSPFunctions
 * object that is built lazily and then reused.
 */
package com.ibm.xsp.javascript;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.BuiltinFunction;
import com.ibm.jscript.types.FBSValue;
import com.ibm.xsp.util.JavaScriptUtil;

/**
 * Implementation of a factory that knows about prototypes for JavaScript
 * built-in functions.
 */
public class JavaScriptFactoryImpl implements JavaScriptFactory {

	/**
	 * Created on the first getFunction call from the thread's current JSContext and kept for later
	 * calls.
	 */
	private XSPFunctions proto;
	
	public JavaScriptFactoryImpl() {
	    // Nothing
	}

    /**
     * Returns null when the name maps to no function, or to a value that is not a BuiltinFunction,
     * or when the lookup throws InterpretException, so callers only ever see a function or null.
     */
    public BuiltinFunction getFunction(String name) {
        try {
            if(proto==null) {
                JSContext jsContext = JavaScriptUtil.getJSContext();
                proto = new XSPFunctions(jsContext);
            }
            FBSValue v = proto.get(name);
            if (!(v instanceof BuiltinFunction)) {
                return null;
            }
            return (BuiltinFunction) v;
        } catch (InterpretException e) {
            return null;
        }
    }
}
