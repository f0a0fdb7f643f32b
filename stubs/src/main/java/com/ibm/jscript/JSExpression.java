// Stand-in for the server-side script engine (com.ibm.jscript): a parsed script text, run against a page's scopes.
package com.ibm.jscript;

import java.util.List;

import org.mozilla.javascript.Script;

import com.ibm.jscript.engine.RhinoEngine;
import com.ibm.jscript.parser.ParseException;
import com.ibm.jscript.types.FBSGlobalObject;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSValue;

public class JSExpression {
	private final JSContext context;
	private final String text;
	private final Script script;
	private String sourceReferenceID;

	/** Parses the text at once; a syntax error is a ParseException. */
	JSExpression(JSContext context, String text) throws ParseException {
		this.context = context;
		this.text = text;
		this.script = RhinoEngine.compile(context, text, "script");
	}

	public void setSourceReferenceID(String id) {
		sourceReferenceID = id;
	}

	public FBSValue evaluateValue(FBSObject global, FBSObject local, FBSObject thisObj, FBSObject params) throws InterpretException {
		return evaluateValue(global, local, thisObj, params, null);
	}

	/**
	 * Runs the script: its names resolve through params, then local, then the global object.
	 * Library names need no loading here, since this engine has no library loader
	 * (JSContext.hasJSLibrary is false) and the library texts were run into the global object.
	 */
	public FBSValue evaluateValue(FBSObject global, FBSObject local, FBSObject thisObj, FBSObject params, List<String> libraries) throws InterpretException {
		return RhinoEngine.run(context, script, text, sourceReferenceID, global, local, thisObj, params);
	}

	/**
	 * Runs the library text into the library's own global object, with the given scope for the
	 * page's names.
	 */
	public void evaluateLibrary(JSContext.ILibrary library, FBSObject scope) throws InterpretException {
		RhinoEngine.run(context, script, text, library != null ? library.getName() : sourceReferenceID, new FBSGlobalObject(context, library), scope, null, null);
	}
}
