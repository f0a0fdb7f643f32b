package com.ibm.xsp.util;

import com.ibm.commons.util.StringUtil;
import com.ibm.commons.util.TDiag;
import com.ibm.jscript.IValue;
import com.ibm.jscript.InterpretException;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.JSExpression;
import com.ibm.jscript.engine.IExecutionContext;
import com.ibm.jscript.parser.ParseException;
import com.ibm.jscript.types.FBSObject;
import com.ibm.jscript.types.FBSReference;
import com.ibm.jscript.types.FBSUtility;
import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.binding.ValueBindingEx;
import com.ibm.xsp.component.UIViewRootEx2;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.javascript.JavaScriptInterpreter;
import com.ibm.xsp.javascript.LibraryLocalObject;
import com.ibm.xsp.resource.ScriptResource;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.PropertyNotFoundException;
import javax.faces.el.PropertyResolver;

/**
 * JavaScript-related utility code.
 * <p>This class hosts the shared JavaScript context for the whole
 * XSP runtime.</p>
 */
public class JavaScriptUtil extends JSUtil {
    
    /*package*/ static final String JAVASCRIPT_SERVERSIDE = ".jss"; //$NON-NLS-1$
    
    /*package*/ static final String ARG_SEPARATOR   = ", "; //$NON-NLS-1$
    
    public static final int VALIDATION_NONE = 0;
    public static final int VALIDATION_CONVERTERS = 1;
    public static final int VALIDATION_FULL = 2;
    
    public static final String SAVEACTIONEVENTHANDLER_ID = "saveActionEventHandler"; //$NON-NLS-1$
    public static final String SAVEACTIONEVENT_TYPE = "ondirtysave"; //$NON-NLS-1$
    
    // JS Context
    private static JSContext jsContext = JSContext.getStaticContext();
    public static JSContext getJSContext() {
        return jsContext;
    }
    // Initialize the context
    public static void initJSContext(final JSContext jsContext) {
        // The shared context may be replaced only while it is still the library's static default;
        // a second initialisation with any other context is rejected, so this must run once at
        // startup before scripts are evaluated.
        if(JavaScriptUtil.jsContext!=null && JavaScriptUtil.jsContext!=JSContext.getStaticContext()) {
            throw new IllegalStateException(ResourceHandler.getString("JavaScriptUtil.Javascriptcontexthasalreaybeenini")); //$NON-NLS-1$
        }
        JavaScriptUtil.jsContext = jsContext;
        // With debugging disallowed, bindings stop recording their source ids, so compiled
        // expressions carry no source references.
        if(!JSContext.isDebugAllowed()) {
            // When debug is off, then we also want to disable the source code
            ValueBindingEx.ENABLE_SOURCEID = false;
            MethodBindingEx.ENABLE_SOURCEID = false;
        }
        // Libraries are evaluated in a LibraryLocalObject scope bound to the shared context field,
        // not to the parameter, so the field must already hold the new context.
        jsContext.setLibraryInitializer(new JSContext.LibraryInitializer() {
            public void evaluateLibrary(JSContext.ILibrary library, JSExpression expr) throws InterpretException {
                // Use our custom library object
                FBSObject scope = new LibraryLocalObject(JavaScriptUtil.jsContext);
                expr.evaluateLibrary(library, scope);
            }
        });
        jsContext.setPropertyResolver(new JSContext.PropertyResolver() {
            @Override
            public IValue getProperty(final Object object, final String propertyName) throws InterpretException {
                try {
                    // Property access from script delegates to the current Faces property
                    // resolver, so it needs an active FacesContext on the calling thread.
                    PropertyResolver r = FacesContext.getCurrentInstance().getApplication().getPropertyResolver();
                    Object o = r.getValue(object,propertyName);
                    return FBSUtility.wrap(JavaScriptUtil.jsContext,o);
                } catch(PropertyNotFoundException ex) {
                    // A missing property is reported to the script engine as null rather than
                    // propagating the JSF exception.
                    return null;
                }
            }
            @Override
            public boolean putProperty(final Object object, final String propertyName, final IValue value) throws InterpretException {
                try {
                    PropertyResolver r = FacesContext.getCurrentInstance().getApplication().getPropertyResolver();
                    r.setValue(object,propertyName,value.toJavaObject());
                    return true;
                } catch(PropertyNotFoundException ex) {
                    // Returning false tells the engine the write did not happen when the resolver
                    // cannot find the property.
                    return false;
                }
            }
        });

        jsContext.setDebugFacade(new XSPDebugFacade());
    }
    
    /**
     * Returns the JS interpreter for the runtime.
     * <p>If the JS interpreter does not already exist, then it creates it
     * with any existing XSP script libraries.</p>
     * @param context the FacesContext
     * @return
     */
    public static JavaScriptInterpreter getInterpreter(FacesContext context) throws EvaluationException, ParseException {
        return getInterpreter(context,true);
    }
    /**
     * With a view root, the interpreter is cached on it and reused; without one, a fresh
     * interpreter is built on every call and never cached. Returns null only when autoCreate is
     * false and none exists.
     */
    public static JavaScriptInterpreter getInterpreter(FacesContext context, boolean autoCreate) throws EvaluationException, ParseException {
        UIViewRootEx2 viewRoot = (UIViewRootEx2)context.getViewRoot(); 
        if(viewRoot!=null) {
            JavaScriptInterpreter interpreter = viewRoot.getJSInterpreter();
            if(interpreter!=null) {
                return interpreter;
            }
            if(autoCreate) {
                interpreter = createInterpreter(viewRoot);
                viewRoot.setJSInterpreter(interpreter);
                return interpreter;
            }
        } else {
            if(autoCreate) {
                return createInterpreter(null);
            }
        }
        return null;
    }

    /**
     * Creates the JS interpreter for the runtime.
     * <p>This method looks for any existing script resource and add them as libraries.</p>
     * @param viewRoot the view root
     * @return
     */
    public static JavaScriptInterpreter createInterpreter(UIViewRootEx2 viewRoot) throws EvaluationException, ParseException {
        JavaScriptInterpreter interpreter = new JavaScriptInterpreter(viewRoot,getJSContext());
        if(viewRoot!=null) {
            for(Object next: viewRoot.getResources()) {
                if(next instanceof ScriptResource) {
                    ScriptResource script = (ScriptResource)next;
                    String type = script.getType();
                    // A resource with no type is treated as JavaScript; any other explicit type is
                    // ignored.
                    if(type==null||type.equals("text/javascript")) { //$NON-NLS-1$
                        if(script.isClientSide()) {
                            continue; // Client side scripts are not server libraries
                        }
                        addScriptLibrary(interpreter,script);
                    }
                }
            }
        }
        return interpreter;
    }
    
    /**
     * Add a new ScriptResource as a librray to a given JavaScriptInterpreter.
     * <p>The script is imported by its URL when the runtime supports JS libraries,
     * otherwise its contents is directly added.</p>
     * @param interpreter
     * @param script
     */
    public static void addScriptLibrary(JavaScriptInterpreter interpreter, ScriptResource script) {
        // If it is possible, reference the script as a dependent library
        JSContext jsContext = interpreter.getJSContext();
        // The URL import path is taken only when the context supports libraries and the script has
        // a source; otherwise it falls back to inlining the contents.
        if(jsContext.hasJSLibrary()) {
            String scriptUrl = script.getSrc();
            if(StringUtil.isNotEmpty(scriptUrl)) {
                interpreter.importScriptLibrary(scriptUrl);
                return;
            }
        }
        // Otherwise, add the script content as a library
        try {
            String scriptContent = script.getServerResourceContents();
            if(StringUtil.isNotEmpty(scriptContent)) {
                interpreter.addScriptLibrary(scriptContent);
            }
        } catch(Exception ex) {
            // Any failure reading the contents is rethrown unchecked as an EvaluationException, so
            // interpreter creation fails rather than silently skipping the library.
            throw new EvaluationException(ex);
        }
    }
    
    /**
     * Get the library name for a script.
     * <p>The library name is used for debugging and printing out messages. It should be
     * unique but it has no use for the execution of the scripts.</p>
     * @param script
     * @return the source without the server side extension, or null if it has another extension
     */
    public static String getLibraryName(ScriptResource script) {
        // Assumes a non-null source. For "lib.jss" this returns "lib"; for "lib.js" it returns
        // null.
        String src = script.getSrc();
        if(src.endsWith(JAVASCRIPT_SERVERSIDE)) {
            return src.substring(0,src.length()-JAVASCRIPT_SERVERSIDE.length());
        }
        return null;
    }
    
    /**
     * Append the pre-submit JS code to a string BufferString.
     * @param buff
     * @param clientId
     * @param formId
     * @param clientSideScriptName
     */
    public static void addPreSubmitListenerJS(StringBuilder buff, String clientId, String formId, String clientSideScriptName) {
        buff.append("XSP.addPreSubmitListener("); //$NON-NLS-1$
        addString(buff, formId);
        buff.append(ARG_SEPARATOR);
        // The script name is written raw, as a JavaScript identifier, and again below as a quoted
        // string; a null name appends the text "null".
        buff.append(clientSideScriptName);
        boolean hasScriptName = clientSideScriptName!=null;
        if(!StringUtil.isEmpty(clientId)) {
            buff.append(ARG_SEPARATOR);
            addString(buff, clientId);
        } else if(hasScriptName) {
            buff.append(ARG_SEPARATOR);
            addString(buff, null);
        }
        if(hasScriptName) {
            buff.append(ARG_SEPARATOR);
            addString(buff, clientSideScriptName);
        }
        buff.append(");\n"); //$NON-NLS-1$
    }
    
    
    public static void addQuerySubmitListenerJS(StringBuilder buff, String clientId, String formId, String clientSideScriptName) {
        buff.append("XSP.addQuerySubmitListener("); //$NON-NLS-1$
        addString(buff, formId);
        buff.append(ARG_SEPARATOR);
        buff.append(clientSideScriptName);
        boolean hasScriptName = clientSideScriptName!=null;
        if(!StringUtil.isEmpty(clientId)) {
            buff.append(ARG_SEPARATOR);
            addString(buff, clientId);
        } else if(hasScriptName) {
            buff.append(ARG_SEPARATOR);
            addString(buff, null);
        }
        if(hasScriptName) {
            buff.append(ARG_SEPARATOR);
            addString(buff, clientSideScriptName);
        }
        buff.append(");\n"); //$NON-NLS-1$
    }
    
    
    /**
     * Appends the client side JavaScript code for a simple confirmation dialog
     * to submit the form.
     */
    public static void appendSimpleConfirmSubmitJS(StringBuilder buff, String clientId, String targetClientId, String hiddenFieldId, String formId,
                                         String event, String message) {
        buff.append("XSP.attachSimpleConfirmSubmit("); //$NON-NLS-1$
        addString(buff,clientId);
        buff.append(ARG_SEPARATOR);
        addString(buff,targetClientId);
        buff.append(ARG_SEPARATOR);
        addString(buff,event);
        buff.append(ARG_SEPARATOR);
        addMessage(buff,message);
        buff.append(");\n");
    }
    
    /**
     * Appends the client side JavaScript code to submit the form with a partial re-fresh.
     */
    public static void appendAttachPartialRefreshEvent(StringBuilder buff, String clientId, String targetClientId, String execId,
                                                 String event, String clientSideScriptName, int validationMode, 
                                                 String refreshId, String onStart, String onComplete, String onError) {
        // The three callback arguments are emitted only if at least one is non-empty, keeping the
        // call short in the common case.
        boolean simple = StringUtil.isEmpty(onStart) && StringUtil.isEmpty(onComplete) && StringUtil.isEmpty(onError);
        buff.append("XSP.attachPartial("); //$NON-NLS-1$
        addString(buff,clientId);
        buff.append(ARG_SEPARATOR);
        // A target equal to the source client id is sent as null, leaving the client side to
        // default to the source element.
        if(StringUtil.equals(targetClientId,clientId)) {
            addString(buff,null);
        } else {
            addString(buff,targetClientId);
        }
        buff.append(ARG_SEPARATOR);
        addString(buff,execId);
        buff.append(ARG_SEPARATOR);
        addString(buff,event);
        buff.append(ARG_SEPARATOR);
        addVariable(buff,clientSideScriptName);
        buff.append(ARG_SEPARATOR);
        addInt(buff,validationMode);
        buff.append(ARG_SEPARATOR);
        addString(buff,refreshId);
        if(!simple) {
            buff.append(ARG_SEPARATOR);
            addString(buff,onStart);
            buff.append(ARG_SEPARATOR);
            addString(buff,onComplete);
            buff.append(ARG_SEPARATOR);
            addString(buff,onError);
        }
        buff.append(");"); //$NON-NLS-1$
    }
    /**
     * Appends the client side JavaScript code to submit the form with a partial re-fresh.
     */
    public static void appendFirePartialRefreshEvent(StringBuilder buff, String clientId, String targetClientId, String execId,
                                                 String event, String clientSideScriptName, int validationMode, 
                                                 String refreshId, String onStart, String onComplete, String onError) {
        boolean simple = StringUtil.isEmpty(onStart) && StringUtil.isEmpty(onComplete) && StringUtil.isEmpty(onError);
        buff.append("XSP.firePartial("); //$NON-NLS-1$
        // The generated call forwards the first argument of the enclosing JavaScript function, so
        // this code must be placed inside a function body.
        buff.append("arguments[0]"); //$NON-NLS-1$
        buff.append(ARG_SEPARATOR);
        addString(buff,clientId);
        buff.append(ARG_SEPARATOR);
        if(StringUtil.equals(targetClientId,clientId)) {
            addString(buff,null);
        } else {
            addString(buff,targetClientId);
        }
        buff.append(ARG_SEPARATOR);
        addString(buff,execId);
        buff.append(ARG_SEPARATOR);
        addVariable(buff,clientSideScriptName);
        buff.append(ARG_SEPARATOR);
        addInt(buff,validationMode);
        buff.append(ARG_SEPARATOR);
        addString(buff,refreshId);
        if(!simple) {
            buff.append(ARG_SEPARATOR);
            addString(buff,onStart);
            buff.append(ARG_SEPARATOR);
            addString(buff,onComplete);
            buff.append(ARG_SEPARATOR);
            addString(buff,onError);
        }
        buff.append(");"); //$NON-NLS-1$
    }
    
    /**
     * Creates the JS code to attach a dirty listener to a component.
     */
    public static void addDirtyListenerJS(StringBuilder buff, String clientId) {
        buff.append("XSP.attachDirtyListener("); //$NON-NLS-1$
        addString(buff, clientId);
        buff.append(");\n"); //$NON-NLS-1$
    }
    
    /**
     * Creates the JS code to attach the dirty unload listener.
     * @param script
     * @param saveMessage
     */
    public static void addDirtyUnLoadListenerJS(StringBuilder script, String saveMessage) {
        script.append("XSP.attachDirtyUnloadListener("); //$NON-NLS-1$
        addString(script, saveMessage);
        script.append(");\n"); //$NON-NLS-1$
    }
    
    /**
     * Creates the JS code setting the dirty save message once the page is loaded.
     * @param script
     * @param saveMessage
     */
    public static void addDirtyMessageJS(StringBuilder script, String saveMessage) {
        script.append("XSP.addOnLoad( function() { "); //$NON-NLS-1$
        script.append("XSP._setDirtyMessage("); // Private function //$NON-NLS-1$
        addString(script, saveMessage);
        script.append("); } );\n"); //$NON-NLS-1$
    }
    
    /**
     * Start writing code for a new function.
     */
    public static String startMethodJS(FacesContext context, UIComponent component, String functionName, StringBuilder buff) {
        String funcName = encodeFunctionName(context, component, functionName);
        buff.append("function ").append(funcName).append("(thisEvent) {\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return funcName;
    }
    
    /**
     * The context is dereferenced for namespace encoding even when it is null on entry, so callers
     * must always pass one.
     */
    public static String encodeFunctionName(FacesContext context, UIComponent component, String functionName) {
        String name;
        if(component!=null && context!=null) {
            String clientId = component.getClientId(context);
            if (StringUtil.isNotEmpty(clientId)) {
                // this is to handle id like 97b222bf-b5e3-45da-abd4-4fb58222fb07
                if (clientId.contains("-")) { //$NON-NLS-1$
                }
            }
            // Hyphens, as in UUID-style ids, and colons below are replaced by underscores so the
            // result is a valid JavaScript identifier; e.g. "view:a-b" with "click" gives
            // "view_a_b_click" before namespacing.
            clientId = StringUtil.replace(clientId, '-', '_');
            name = clientId + '_' + functionName;
        } else {
            name = functionName;
        }
        name = StringUtil.replace(name,':','_');
        // Namespace encoding lets the name stay unique when several portlets or views share a
        // page.
        name = context.getExternalContext().encodeNamespace(name);
        return name;
    }
    public static String startMethodJS2(FacesContext context, String clientIdFunctionName, StringBuilder buff) {
        String funcName = encodeFunctionName(context, null, clientIdFunctionName);
        buff.append("function ").append(funcName).append("(thisEvent) {\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return funcName;
    }
    /**
     * Ends code for a new function.
     */
    public static void endMethodJS(StringBuilder buff) {
        buff.append("\n}\n"); //$NON-NLS-1$
    }
    public static void appendAttachEvent(StringBuilder buff, String clientId, String targetClientId, String event, String clientSideScriptName, boolean submit, int validationMode) {
        buff.append("XSP.attachEvent("); //$NON-NLS-1$
        addString(buff,clientId);
        buff.append(ARG_SEPARATOR);
        if(StringUtil.equals(targetClientId,clientId)) {
            addString(buff,null);
        } else {
            addString(buff,targetClientId);
        }
        buff.append(ARG_SEPARATOR);
        addString(buff,event);
        buff.append(ARG_SEPARATOR);
        // The script name is appended unquoted as a function reference; null becomes the literal
        // null.
        buff.append((clientSideScriptName!=null) ? clientSideScriptName : null);
        buff.append(ARG_SEPARATOR);
        addBoolean(buff,submit);
        buff.append(ARG_SEPARATOR);
        addInt(buff,validationMode);
        buff.append(");");
    }
    public static void appendAttachEvent(StringBuilder buff, String clientId, String targetClientId, String execId, String event, String clientSideScriptName, boolean submit, int validationMode) {
        buff.append("XSP.attachEvent("); //$NON-NLS-1$
        addString(buff,clientId);
        buff.append(ARG_SEPARATOR);
        if(StringUtil.equals(targetClientId,clientId)) {
            addString(buff,null);
        } else {
            addString(buff,targetClientId);
        }
        buff.append(ARG_SEPARATOR);
        addString(buff,event);
        buff.append(ARG_SEPARATOR);
        buff.append((clientSideScriptName!=null) ? clientSideScriptName : null);
        buff.append(ARG_SEPARATOR);
        addBoolean(buff,submit);
        buff.append(ARG_SEPARATOR);
        addInt(buff,validationMode);
        // The exec id is an optional trailing argument, added only when non-empty so older call
        // shapes stay valid.
        if(StringUtil.isNotEmpty(execId)) {
            buff.append(ARG_SEPARATOR);
            addString(buff,execId);
        }
        buff.append(");");
    }
    public static void appendFireEvent(StringBuilder buff, String clientId, String targetClientId, String execId, String event, String clientSideScriptName, boolean submit, int validationMode) {
        buff.append("XSP.fireEvent("); //$NON-NLS-1$
        buff.append("arguments[0]"); //$NON-NLS-1$
        buff.append(ARG_SEPARATOR);
        addString(buff,clientId);
        buff.append(ARG_SEPARATOR);
        if(StringUtil.equals(targetClientId,clientId)) {
            addString(buff,null);
        } else {
            addString(buff,targetClientId);
        }
        buff.append(ARG_SEPARATOR);
        buff.append((clientSideScriptName!=null) ? clientSideScriptName : null);
        buff.append(ARG_SEPARATOR);
        addBoolean(buff,submit);
        buff.append(ARG_SEPARATOR);
        addInt(buff,validationMode);
        buff.append(ARG_SEPARATOR);
        addString(buff,execId);
        buff.append(");");
    }
    
    public static void appendAttachClientFunction(FacesContext context, StringBuilder buff, String targetClientId, String event, String clientSideScriptName) {
        buff.append("XSP.attachClientFunction(");//$NON-NLS-1$
        addString(buff,targetClientId);
        buff.append(ARG_SEPARATOR);
        addString(buff,event);
        buff.append(ARG_SEPARATOR);
        buff.append(clientSideScriptName);
        buff.append(");");
    }
    public static void appendAttachClientScript(FacesContext context, StringBuilder buff, String targetClientId, String event, String clientScript) {
        buff.append("XSP.attachClientScript(");//$NON-NLS-1$
        addString(buff,targetClientId);
        buff.append(ARG_SEPARATOR);
        addString(buff,event);
        buff.append(ARG_SEPARATOR);
        addString(buff,clientScript);
        buff.append(");");
    }
    public static void appendInitSectionScript(FacesContext context, StringBuilder buff, String targetClientId, String sectionId, Boolean expand) {
        buff.append("XSP.initSectionScript(");//$NON-NLS-1$
        addString(buff,targetClientId);
        buff.append(ARG_SEPARATOR);
        addString(buff,sectionId);
        buff.append(ARG_SEPARATOR);
        // A null Boolean is written as the literal null.
        buff.append(expand);
        buff.append(");");
    }
    
    /**
     * Add a javascript content to be written.
     * @param newScript
     */
    public static void addScript(String newScript) {
        UIViewRootEx2 rootEx = findRootEx();
        rootEx.addScript(newScript);
    }

    /**
     * Add a javascript content to be written.
     * <p>The script is only written if it hasn't been written before.</p>
     * @param newScript
     */
    public static void addScriptOnce(String newScript) {
        UIViewRootEx2 rootEx = findRootEx();
        rootEx.addScriptOnce(newScript);
    }
    
    /**
     * Add a javascript content to be written.
     * <p>The script is written in the onLoad handler.</p>
     * @param newScript a contextual script object.
     */
    public static void addScriptOnLoad(String newScript) {
        UIViewRootEx2 rootEx = findRootEx();
        rootEx.addScriptOnLoad(newScript);
    }
    
    /**
     * Requires a current FacesContext whose view root is a UIViewRootEx2; otherwise the cast fails
     * or a null is dereferenced by the callers.
     */
    private static UIViewRootEx2 findRootEx() {
        FacesContext context = FacesContext.getCurrentInstance();
        UIViewRootEx2 rootEx = (UIViewRootEx2)context.getViewRoot();
        return rootEx;
    }

    // ==================================================
    // Methods related to the debuging engine
    // ==================================================
    
    static class XSPDebugFacade implements JSContext.DebugFacade {
        // Global objects exposed to the debugger
        private static final Set<String> globalnames = new TreeSet<String>();
        static {
            globalnames.add("applicationScope"); //$NON-NLS-1$
            globalnames.add("cookie"); //$NON-NLS-1$
            globalnames.add("currentDocument"); //$NON-NLS-1$
            globalnames.add("facesContext"); //$NON-NLS-1$
            globalnames.add("header"); //$NON-NLS-1$
            globalnames.add("headerValues"); //$NON-NLS-1$
            globalnames.add("initParam"); //$NON-NLS-1$
            globalnames.add("param"); //$NON-NLS-1$
            globalnames.add("paramValues"); //$NON-NLS-1$
            globalnames.add("requestScope"); //$NON-NLS-1$
            globalnames.add("sessionScope"); //$NON-NLS-1$
            globalnames.add("view"); //$NON-NLS-1$
            globalnames.add("viewScope"); //$NON-NLS-1$
            globalnames.add("context"); //$NON-NLS-1$
            globalnames.add("database"); //$NON-NLS-1$
            globalnames.add("session"); //$NON-NLS-1$
            globalnames.add("sessionAsSigner"); //$NON-NLS-1$
            globalnames.add("sessionAsSignerWithFullAccess"); //$NON-NLS-1$
        }
        @Override
        public Map<String, FBSReference> getGlobals(IExecutionContext context) {
            Map<String, FBSReference> refs = new TreeMap<String, FBSReference>();
            for(String name:globalnames) {
                try{
                    FBSReference ref = context.findIdentifier(name);
                    if(ref!=null) {
                        refs.put(name,ref);
                    }
                }catch(Exception ex){
                    TDiag.exception(ex,name);
                }
            }
            return refs;
        }
    }
}
