package com.ibm.xsp.javascript.builtin;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;
import com.ibm.xsp.javascript.ServerSideLocalObject;
import com.ibm.xsp.util.FacesUtil;

import javax.faces.component.UIComponent;
import javax.faces.component.UIForm;

/**
 * Function that returns back the current component form.
 * The current local object is the component that is used to resolve the client id.
 */
public class GetFormFunction extends AbstractServerSideFunction {
	private static final long serialVersionUID = -6228107563355391066L;
	
	public GetFormFunction(JSContext jsContext, String functionName, String params) {
		super(jsContext,functionName,params);
	}

	protected FBSValue call(FBSValueVector args, ServerSideLocalObject localObject)  throws InterpretException {
		UIComponent component = localObject.getComponent();
		// No null check on the component; the result of getForm for a missing component or one
		// outside a form is wrapped as returned.
		UIForm form = FacesUtil.getForm(component);
		return FBSUtility.wrap(getJSContext(), form);
	}
}
