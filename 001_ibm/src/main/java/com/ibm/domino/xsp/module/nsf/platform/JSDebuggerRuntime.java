/*
 * Builds the source-container path the JS debugger uses to find a script's source. It joins the
 * current database file name with the path of the design element that holds the running script.
 * findDesignElement picks that path by context kind. Library code maps under Code/ScriptLibraries.
 * Function code maps to its library, or else to the page found through the parent context. Program
 * code maps to the page found by walking up the component tree from the script's this object. If
 * either the database name or the element path is missing, the result is null.
 */
package com.ibm.domino.xsp.module.nsf.platform;

import com.ibm.commons.util.PathUtil;
import com.ibm.designer.runtime.domino.bootstrap.util.StringUtil;
import com.ibm.domino.xsp.module.nsf.NotesContext;
import com.ibm.jscript.JSContext;
import com.ibm.jscript.engine.FunctionContext;
import com.ibm.jscript.engine.IExecutionContext;
import com.ibm.jscript.engine.LibraryContext;
import com.ibm.jscript.engine.ProgramContext;
import com.ibm.jscript.types.JavaWrapperObject;
import com.ibm.xsp.component.UICallback;
import com.ibm.xsp.component.UIInclude;
import com.ibm.xsp.component.UIIncludeComposite;
import com.ibm.xsp.component.UIViewRootEx;

import javax.faces.component.UIComponent;

import lotus.domino.NotesException;

/**
 * Runtime dependent code needed to support the JS debugger.
 */
public class JSDebuggerRuntime implements JSContext.DebuggerRuntime {
    
    /**
     * Separates the database file name from the design element path in the value
     * getSourceContainer returns.
     */
    public static final String SEP = "/";

    public JSDebuggerRuntime() {
    }

    public String getSourceContainer(IExecutionContext theContext) {
        // return per-runtime source container used to lookup script sources 
        String nsf = findCurrentNsf(theContext);
        // The design element is looked up only once a database name is known, so an empty or null
        // name gives null without inspecting the context.
        if (StringUtil.isNotEmpty(nsf)) {
            String file = findDesignElement(theContext);
            if (StringUtil.isNotEmpty(file)) {    
                // return the design element path prefixed with the database file name
                return nsf + SEP + file;
            }
        }
        return null;
    }

    private String findCurrentNsf(IExecutionContext theContext) {
        NotesContext nc = NotesContext.getCurrentUnchecked();
        // With no NotesContext on this thread there is no current database to name.
        if (nc != null) {
            try {
                return nc.getCurrentDatabase().getFileName();
            } catch (NotesException e) {
                // A failure reading the file name is printed and turned into null, which makes
                // getSourceContainer return null.
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    private String findDesignElement(IExecutionContext theContext) {
        if( theContext instanceof LibraryContext ) {
            LibraryContext libCtx = (LibraryContext)theContext;
            return PathUtil.concat("Code/ScriptLibraries", libCtx.getGlobalObject().getLibrary().getName(), '/');
        }
        if( theContext instanceof FunctionContext ) {
            // If getLibrary throws or returns null, the script is treated as page code and the
            // search moves to the parent context.
            try {
                FunctionContext fc = (FunctionContext)theContext;
                JSContext.ILibrary lib = fc.getLibrary();
                if( lib!=null ) {
                    String p = PathUtil.concat("Code/ScriptLibraries", lib.getName(), '/');
                    return p;
                }
            }catch(Exception ex) {
                // That happens... no design found for this script.
            }
            // If the generated function context is used for the JS of an XPage, iterate to find it
            return findDesignElementFromPage(theContext.getParentContext());
        }
        // Unlike the function case, the page search starts at this context itself rather than its
        // parent.
        if( theContext instanceof ProgramContext ) {
            return findDesignElementFromPage(theContext);
        }
        // Any other context kind throws, and the exception leaves getSourceContainer uncaught.
        throw new IllegalStateException();
    }
    
    /**
     * Returns null when this is not a wrapped UIComponent or when no ancestor matches.
     */
    private String findDesignElementFromPage(IExecutionContext theContext) {
        
        Object _this = theContext.getThis();
        if(_this instanceof JavaWrapperObject) {
            Object _thisJava = ((JavaWrapperObject)_this).getJavaObject();
            if(_thisJava instanceof UIComponent) {
                // Once a UICallback has been passed, a custom-control include above it is skipped.
                // The search then continues to an outer include or the view root.
                boolean foundCallback = false;
                // Walks from the component up through its parents, and the first matching ancestor
                // decides the path.
                for(UIComponent c=(UIComponent)_thisJava; c!=null; c=c.getParent()) {
                    if( c instanceof UICallback ) {
                        foundCallback = true;
                    }else 
                    if( c instanceof UIIncludeComposite ) {
                        if(!foundCallback) {
                            UIIncludeComposite inc = (UIIncludeComposite)c;
                            return PathUtil.concat("CustomControls", inc.getPageName(), '/');
                        }
                    }else 
                    if( c instanceof UIInclude ) {
                        UIInclude inc = (UIInclude)c;
                        return PathUtil.concat("XPages", inc.getPageName(), '/');
                    }else
                    if( c instanceof UIViewRootEx ) {
                        UIViewRootEx inc = (UIViewRootEx)c;
                        return PathUtil.concat("XPages", inc.getPageName(), '/');
                    }
                }
            }
        }
        return null;
    }

}
