/*
 * Base class for builtin server-side script functions: it keeps the parameter names given at
 * construction, turns the generic call into a typed call that receives the server-side local
 * object, and gives subclasses helpers to reach the caller's view root and to build an XPath
 * expression. Subclasses implement the two-argument call with a ServerSideLocalObject; the public
 * call only casts and delegates to it.
 */
package com.ibm.xsp.javascript.builtin;

import com.ibm.commons.xml.xpath.XPathException;
import com.ibm.commons.xml.xpath.XPathExpression;
import com.ibm.commons.xml.xpath.XPathExpressionFactory;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.JavaScriptException;
import com.ibm.jscript.types.BuiltinFunction;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.factory.FactoryLookup;
import com.ibm.xsp.javascript.ServerSideLocalObject;
import com.ibm.xsp.util.FacesUtil;

import java.util.Iterator;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * This class is the abstract implementation of a server side
 * Builtin function.
 */
public abstract class AbstractServerSideFunction extends BuiltinFunction {
	/**
	 * Parameter declaration strings exactly as passed to the constructor, handed back unchanged by
	 * getCallParameters.
	 */
	private String[] params;
	
	public AbstractServerSideFunction(JSContext jsContext, String functionName, String[] params) {
		super(jsContext,functionName);
		this.params = params;
	}

	public AbstractServerSideFunction(JSContext jsContext, String functionName, String params) {
		// A single parameter string is wrapped in a one-element array, so getCallParameters always
		// sees an array form.
		this(jsContext,functionName,new String[]{params});
	}
	
	protected String[] getCallParameters() {
		return this.params;
	}

	// =================================================================
	// Call Methods
	// =================================================================

	public FBSValue call(FBSValueVector args, FBSObject _this) throws JavaScriptException {
		// The script `this` must be a ServerSideLocalObject; any other object fails here with a
		// ClassCastException before the subclass runs.
		return call(args,(ServerSideLocalObject)_this);
	}

	/**
	 * Call the method for the javascript global object.
	 */
	protected abstract FBSValue call(FBSValueVector args, ServerSideLocalObject localObject)  throws JavaScriptException;
	
	/**
	 * Returns null when the local object has no component, so callers must handle a missing view
	 * root.
	 */
	protected UIViewRoot getViewRoot(ServerSideLocalObject localObject) {
		UIComponent origin = localObject.getComponent();
		if(origin!=null) {
			return FacesUtil.getViewRoot(origin);
		}
		return null;
	}

	/**
	 * In order to resolve whether these server side functions return simple bindings 
	 * or full xpath expressions, we have to go via the current XPathExpressionFactory 
	 */
	protected XPathExpression createExpression(FacesContext context, Object node, String ref) throws JavaScriptException {
		ApplicationEx applicationEx = (ApplicationEx)context.getApplication();
		FactoryLookup         factoryLookup = applicationEx.getFactoryLookup();

		XPathExpressionFactory factory = null;

		// Can we find a suitable factory ?
		for( Iterator i=factoryLookup.getFactories(XPathExpressionFactory.class); i.hasNext(); ) {
			// Factories are tried in the order the lookup yields them, and the first one whose
			// isValidDataContext accepts the node builds the expression.
			factory = (XPathExpressionFactory)i.next();
            try {
            	if(factory.isValidDataContext(node)) {
            		return factory.createExpression(node, ref, true);
            	}
    		} catch (XPathException xe) {
    			// An XPathException from either the check or the build is rethrown as an
    			// InterpretException, so script callers see a script error.
    			throw new InterpretException(xe);
    		}
		}
		// Reached when no factory is registered or none accepts the node; callers get null rather
		// than an exception.
		return null;
	}
}
