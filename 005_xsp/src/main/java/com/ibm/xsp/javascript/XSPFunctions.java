/*
 * Script object holding the XSP built-in server-side functions: getComponent, getView, save,
 * getForm, getClientId and getLabelFor. The functions are registered on a private Prototype object
 * that is handed to the superclass constructor rather than stored on the instance itself.
 * JavaScriptFactoryImpl creates one of these and reads the functions from it by name.
 */
package com.ibm.xsp.javascript;

import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSDefaultObject;
import com.ibm.jscript.types.FBSGlobalObject;
import com.ibm.jscript.types.FBSValue;
import com.ibm.xsp.javascript.builtin.AbstractServerSideFunction;
import com.ibm.xsp.javascript.builtin.GetClientIdFunction;
import com.ibm.xsp.javascript.builtin.GetComponentFunction;
import com.ibm.xsp.javascript.builtin.GetFormFunction;
import com.ibm.xsp.javascript.builtin.GetLabelForFunction;
import com.ibm.xsp.javascript.builtin.GetViewFunction;
import com.ibm.xsp.javascript.builtin.SaveFunction;

public class XSPFunctions extends FBSDefaultObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Each XSPFunctions instance builds its own Prototype, so all six function objects are created
	 * anew per instance.
	 */
	private static class Prototype extends FBSDefaultObject {

		private static final long serialVersionUID = 1L;

		Prototype(JSContext jsContext) {
			super(jsContext);

			// getComponent()
			addFunction(new GetComponentFunction(jsContext, "getComponent",
					"(id:T):Ljavax.faces.component.UIComponent;"));

			// getView()
			addFunction(new GetViewFunction(jsContext, "getView",
					"():Ljavax.faces.component.UIViewRoot;"));

			// save()
			addFunction(new SaveFunction(jsContext, "save",
					"():V"));

			// getForm()
			addFunction(new GetFormFunction(jsContext, "getForm",
					"():Ljavax.faces.component.UIForm;"));

			// getClientId()
			addFunction(new GetClientIdFunction(jsContext, "getClientId",
					"(id:T):T"));
			
			// getLabelFor()
			addFunction(new GetLabelForFunction(jsContext, "getLabelFor",
                    "(component:Ljavax.faces.component.UIComponent;):Ljavax.faces.component.UIComponent;"));

		}

		/**
		 * Registers each function under the name it reports about itself, with the same attribute
		 * value 5 for every function.
		 */
		private void addFunction(AbstractServerSideFunction function) {
			createProperty(function.getFunctionName(), 5, function);
		}
	}

	public XSPFunctions(JSContext jsContext) {
		super(jsContext, new Prototype(jsContext), false);
	}

	/**
	 * Reports any global object value as an instance.
	 */
	public boolean hasInstance(FBSValue v) {
		return v instanceof FBSGlobalObject;
	}

	public boolean isJavaNative() {
		return false;
	}
}
