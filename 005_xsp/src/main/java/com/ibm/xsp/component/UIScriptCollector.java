package com.ibm.xsp.component;

import com.ibm.xsp.ajax.AjaxPartialRefresh;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.context.FacesContextEx;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;

/**
 * Component that hosts the script collector.
 */
public class UIScriptCollector extends UIComponentBase implements AjaxPartialRefresh {

    public static final String COMPONENT_TYPE = "com.ibm.xsp.UIScriptCollector";
    public static final String RENDERER_TYPE  = "com.ibm.xsp.ScriptCollector";
    public static final String COMPONENT_FAMILY = "com.ibm.xsp.ScriptCollector";

    // List of scripts - transient so that it's not saved in the component state
    private transient List<String> scripts;
    private transient List<String> scriptsOnLoad;
    private transient List<String> postScripts;

    /**
     * Constructor
     */
    public UIScriptCollector() {
        setRendererType(RENDERER_TYPE);
    }
    
    public boolean isInRenderedChain( FacesContextEx context ) {
        // Always true.
        return true;
    }
    
    /**
     * Add a script fragment to be included on the page if not already 
     *  included. Equivalent to addScriptOnce(newScript,false);
     * @param newScript The script to be added
     */
    public void addScriptOnce(String newScript) {
        addScriptOnce(newScript, false);
    }
    
    /**
     * Add a script to the page ensuring that the fragment is only added if not already
     * present on the page.
     * @param newScript
     */
    public void addScriptOnce(String newScript, boolean force) {
        // Outside rendering the script is dropped unless force is set. Duplicates are found by
        // string equality.
        if( force || isRendering() ) {
            if( scripts != null ) {
                if( scripts.contains(newScript) ) {
                    return;
                }
            } else {
                scripts = new ArrayList<String>();
            }
            scripts.add(newScript);
        }
    }
    
    /**
     * Add a script fragment to be included on the page. 
     * The fragment is included regardless of the fragments that are added
     * to the same collector. Equivalent to addScript(newScript,false)
     * @param newScript The script to be added
     */
    public void addScript(String newScript) {
        addScript( newScript, false );
    }

    /**
     * Add a script fragment to be included on the page. 
     * The fragment is included regardless of the fragments that are added
     * to the same collector.
     * @param newScript The script to be added
     */
    public void addScript(String newScript, boolean force) {
        // Unlike addScriptOnce, the same fragment can be added more than once.
        if( force || isRendering() ) {
            if( scripts == null ) {
                scripts = new ArrayList<String>();
            }
            scripts.add(newScript);
        }
    }

    /**
     * Add a script fragment to the on-load scripts.
     * Equivalent to addScriptOnLoad(newScript,false)
     * @param newScript
     */
    public void addScriptOnLoad(String newScript) {
        addScriptOnLoad( newScript, false );
    }

    /**
     * Add a script fragment to the on-load scripts.
     * The fragment is added even if it is already present.
     * @param newScript
     */
    public void addScriptOnLoad(String newScript, boolean force) {
        if( force || isRendering() ) {
            if( scriptsOnLoad == null ) {
                scriptsOnLoad = new ArrayList<String>();
            }
            scriptsOnLoad.add(newScript);
        }
    }

    /**
     * Post a script fragment.
     * The fragment is included regardless of the fragments already added.
     * Posted scripts are kept by prepareRendering() and only cleared by reset().
     * @param newScript The script to be added
     */
    public void postScript(String newScript) {
        // Not limited by isRendering, so posts are accepted in any phase.
        if( postScripts == null ) {
            postScripts = new ArrayList<String>();
        }
        postScripts.add(newScript);
    }

    public String getFamily() {
        return COMPONENT_FAMILY;
    }

    public List<String> getScripts() {
        return scripts;
    }
    public List<String> getScriptsOnLoad() {
        return scriptsOnLoad;
    }
    public List<String> getPostScripts() {
        return postScripts;
    }


    // ========================================================
    
    public void prepareRendering() {
        scripts = null;
        scriptsOnLoad = null;
    }
    
    public void reset() {
        scripts = null;
        scriptsOnLoad = null;
        postScripts = null;
    }
    
    //
    // Helper method to retrieve the scripts collector
    //
    public static UIScriptCollector find() {
        // Assumes the view root is a UIViewRootEx2. Any other root type causes a
        // ClassCastException.
        return ((UIViewRootEx2) FacesContext.getCurrentInstance().getViewRoot()).findScriptCollector();
    }
    public static UIScriptCollector find(FacesContext context) {
        return ((UIViewRootEx2) context.getViewRoot()).findScriptCollector();
    }
    
    
    // ========================================================
    
    @Override
    public Object saveState(FacesContext context) {
        return super.saveState(context);
    }

    @Override
    public void restoreState(FacesContext context, Object valueArray) {
        super.restoreState(context, valueArray);
    }



    //
    // Not rendering when we are in an Ajax partial refresh and
    // not currently rendering.
    //
    public boolean isRendering() {
        // Outside a partial refresh this is always true. Inside one it follows
        // AjaxUtil.isRendering.
        boolean isRendering = true;
        FacesContext context = FacesContext.getCurrentInstance();
        if( AjaxUtil.isAjaxPartialRefresh(context) ) {
            if (!AjaxUtil.isRendering(context)) {
                isRendering = false;
            }
        }
        return isRendering;
    }
}
