package com.ibm.xsp.javascript.builtin;

import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;
import com.ibm.xsp.javascript.ServerSideLocalObject;
import com.ibm.xsp.util.FacesUtil;

import javax.faces.component.UIComponent;

/**
 * Function that returns back the component associated with a client Id.
 * The current local object is the component that is used to resolve the client id.
 */
public class GetComponentFunction extends AbstractServerSideFunction {
	private static final long serialVersionUID = -3869188494262918919L;

	public GetComponentFunction(JSContext jsContext, String functionName,String params) {
		super(jsContext,functionName,params);
	}

	protected FBSValue call(FBSValueVector args, ServerSideLocalObject localObject)  throws InterpretException {
		UIComponent origin = localObject.getComponent();
		// Without a component there is nothing to search from, so a Java null is returned rather
		// than a script null.
		if(origin==null) {
			return null;
		}
		// The first argument is read without a size check, so the function needs at least one
		// argument.
		String id=args.get(0).stringValue();
		UIComponent component = FacesUtil.getComponentFor(origin, id);
		return FBSUtility.wrap(getJSContext(), component);
	}
}
