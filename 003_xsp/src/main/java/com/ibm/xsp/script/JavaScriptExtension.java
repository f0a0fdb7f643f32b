/*
 * Prepares a JavaScript context by registering the XSP wrappers and then adding a design-time
 * class loader that wraps the class loader which loaded DesignerFacesControllerFactory.
 */
package com.ibm.xsp.script;

import com.ibm.designer.runtime.extensions.JavaScriptProvider;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.types.FBSType;
import com.ibm.xsp.controller.DesignerFacesControllerFactory;

public class JavaScriptExtension implements JavaScriptProvider {

    public JavaScriptExtension() {
    }

    public void registerWrappers(JSContext context) {
        WrapperXSP.register(context);
        
        // Register a design time classLoader
        ClassLoader cl = DesignerFacesControllerFactory.class.getClassLoader();
        FBSType.SimpleDesignTimeClassLoader dtcl = new FBSType.SimpleDesignTimeClassLoader(cl);
        context.addDesignTimeClassLoader(dtcl);
    }
    
}
