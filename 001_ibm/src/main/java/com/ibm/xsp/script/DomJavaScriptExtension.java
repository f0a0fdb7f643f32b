package com.ibm.xsp.script;

import com.ibm.designer.runtime.extensions.JavaScriptProvider;
import com.ibm.jscript.JSContext;

/**
 * This class provides an extension that registers Domino objects to the scripting language.
 */
public class DomJavaScriptExtension implements JavaScriptProvider {

    public DomJavaScriptExtension() {
        super();
    }

    public void registerWrappers(JSContext context) {        
        // WrapperDomino is registered before WrapperDominoEx, then the @Functions global prototype
        // is added.
        WrapperDomino.register(context);
        WrapperDominoEx.register(context);
        context.getRegistry().registerGlobalPrototype("@Functions", new NotesFunctions(context));
    }
}
