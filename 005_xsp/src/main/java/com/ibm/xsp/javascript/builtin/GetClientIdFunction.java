package com.ibm.xsp.javascript.builtin;

import com.ibm.commons.util.StringUtil;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.jscript.types.FBSValue;
import com.ibm.jscript.types.FBSValueVector;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.javascript.ServerSideLocalObject;
import com.ibm.xsp.util.FacesUtil;

import javax.faces.component.UIComponent;

/**
 * Function that returns back the client id of a given component.
 * The current local object is the component that is used to resolve the client id.
 */
public class GetClientIdFunction extends AbstractServerSideFunction {
	private static final long serialVersionUID = -3829565058992315318L;

	public GetClientIdFunction(JSContext jsContext, String functionName, String params) {
		super(jsContext,functionName,params);
	}

	protected FBSValue call(FBSValueVector args, ServerSideLocalObject localObject)  throws InterpretException {
		UIComponent component = localObject.getComponent();
		// First compute the component to use
		String cname = args.size()>=1 ? args.get(0).stringValue() : null;
		if(StringUtil.isNotEmpty(cname)) {
			component = FacesUtil.getComponentFor(component, cname);
		}
		// Also reached when a name was given but did not resolve. The message is built with the
		// name and the function name.
		if(component==null) {
			String id = ResourceHandler.getString("GetClientIdFunction.Invalidcomponentname");
			id = StringUtil.format(id, cname, "getClientId");
			throw new InterpretException(null,id,new Object[0]);
		}
		
		// Compute the client ID
		String id = AjaxUtil.computeComponentId(localObject.getFacesContext(), component);
		return FBSUtility.wrap(id);
	}
}
