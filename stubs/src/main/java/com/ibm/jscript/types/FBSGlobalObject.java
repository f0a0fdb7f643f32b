// Stand-in for the server-side script engine (com.ibm.jscript): the global scope of a page's scripts.
package com.ibm.jscript.types;

import com.ibm.jscript.JSContext;

/**
 * Holds the global properties; the declarations made by library scripts live in a scope the
 * engine keeps beside it, which is not saved with the state.
 */
public class FBSGlobalObject extends FBSDefaultObject {
	private static final long serialVersionUID = 1L;

	private final transient JSContext.ILibrary library;
	private transient Object libraryScope;

	public FBSGlobalObject(JSContext jsContext) {
		this(jsContext, null);
	}

	public FBSGlobalObject(JSContext jsContext, JSContext.ILibrary library) {
		super(jsContext, null, true);
		this.library = library;
	}

	public JSContext.ILibrary getLibrary() {
		return library;
	}

	public String getTypeAsString() {
		return "Global";
	}

	/** The engine's scope for library declarations (null until a script runs). */
	public Object getLibraryScope() {
		return libraryScope;
	}

	public void setLibraryScope(Object scope) {
		libraryScope = scope;
	}

	/** Forgets everything the library scripts declared. */
	public void removeLibraries() {
		libraryScope = null;
	}
}
