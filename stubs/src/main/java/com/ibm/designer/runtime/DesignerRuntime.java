// Stand-in for the application runtime's root (com.ibm.designer.runtime): the shared script context with the script extensions registered.
package com.ibm.designer.runtime;

import com.ibm.designer.runtime.extensions.JavaScriptProvider;
import com.ibm.jscript.JSContext;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public class DesignerRuntime {

	private static boolean providersRegistered;

	/**
	 * The shared script context. On first use the script extensions
	 * (META-INF/services/com.ibm.designer.runtime.extensions.JavaScriptProvider) register their
	 * wrappers in it.
	 */
	public static JSContext getJSContext() {
		JSContext context = JSContext.getStaticContext();
		synchronized(DesignerRuntime.class) {
			if(!providersRegistered) {
				providersRegistered = true;
				Iterator<JavaScriptProvider> it = ServiceLoader.load(JavaScriptProvider.class, DesignerRuntime.class.getClassLoader()).iterator();
				while(true) {
					try {
						if(!it.hasNext()) {
							break;
						}
						it.next().registerWrappers(context);
					} catch(ServiceConfigurationError e) {
						// A provider that cannot be loaded is skipped
						e.printStackTrace();
					}
				}
			}
		}
		return context;
	}
}
