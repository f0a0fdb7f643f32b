/*
 * Script function that saves the view holding the caller's component and always returns undefined;
 * when the local object has no component, nothing is saved.
 */
package com.ibm.xsp.javascript.builtin;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.JavaScriptException;
import com.ibm.jscript.types.FBSUndefined;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.javascript.ServerSideLocalObject;
import com.ibm.xsp.util.FacesUtil;

import javax.faces.component.UIComponent;

/**
 * Function that saves a page.
 * The current local object is the component that is used to 
 * save the view.
 */
public class SaveFunction extends AbstractServerSideFunction {
	private static final long serialVersionUID = -1L;
	
	public SaveFunction(JSContext jsContext, String functionName, String params) {
		super(jsContext, functionName, params);
	}
	
	protected FBSValue call(FBSValueVector args, ServerSideLocalObject localObject)  throws JavaScriptException {
		UIComponent component = localObject.getComponent();
		if(component!=null) {
			// The view root is cast to UIViewRootEx, because save is only available on that type.
			UIViewRootEx viewRoot = (UIViewRootEx) FacesUtil.getViewRoot(component);
			viewRoot.save();
		}
		
		// Undefined is returned whether or not a save took place, so scripts cannot tell the two
		// cases apart from the result.
		return FBSUndefined.undefinedValue;
	}
}
