package com.ibm.xsp.javascript.builtin;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;
import com.ibm.xsp.javascript.ServerSideLocalObject;
import com.ibm.xsp.util.FacesUtil;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;

/**
 * Function that returns back the current view.
 * The current local object is the component that is used to resolve the client id.
 */

public class GetViewFunction extends AbstractServerSideFunction {
	private static final long serialVersionUID = -6228107563355391066L;
	
	public GetViewFunction(JSContext jsContext, String functionName, String params) {
		super(jsContext,functionName,params);
	}

	protected FBSValue call(FBSValueVector args, ServerSideLocalObject localObject)  throws InterpretException {
		UIComponent component = localObject.getComponent();
		// The view is found by walking up from the local object's component, with no null check
		// here.
		UIViewRoot view = FacesUtil.getViewRoot(component);
		return FBSUtility.wrap(getJSContext(), view);
	}

}
