// Stand-in for the application runtime's script extension point (com.ibm.designer.runtime.extensions).
package com.ibm.designer.runtime.extensions;

import com.ibm.jscript.JSContext;

/** Registers wrappers and global objects in the script context. */
public interface JavaScriptProvider {
	void registerWrappers(JSContext context);
}
