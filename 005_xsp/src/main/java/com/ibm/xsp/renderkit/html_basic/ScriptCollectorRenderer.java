/*
 * Writes the scripts a UIScriptCollector gathers during rendering as one script block at its end
 * and, on a partial refresh, also the resources the refreshed content needs. encodeBegin calls
 * prepareRendering. encodeEnd reads the collected scripts, on-load scripts and post scripts, then
 * calls reset in its finally block so the collector starts empty for the next pass. During a
 * partial refresh, encodeEnd turns on the AjaxUtil rendering flag and restores its earlier value
 * afterwards. XSP_UPDATE_* comments bracket the header and script parts of an Ajax response.
 */
package com.ibm.xsp.renderkit.html_basic;

import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.application.SessionData;
import com.ibm.xsp.complex.EncodableObject;
import com.ibm.xsp.component.UIScriptCollector;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.resource.Resource;
import com.ibm.xsp.util.JSUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.faces.FacesWrapper;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;
import javax.servlet.http.Cookie;

public class ScriptCollectorRenderer extends Renderer{

    public ScriptCollectorRenderer() {
    }

    @Override
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        UIScriptCollector scriptCollector = (UIScriptCollector)component;
        
        // This runs in encodeBegin, before any child is encoded, so the collector is prepared
        // before children render.
        scriptCollector.prepareRendering();
    }
    
    @Override
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        UIScriptCollector scriptCollector = (UIScriptCollector)component;
        
        // If we're Ajax, rendering and in Ajax mode then this is an Ajax update
        // We then want to render the macros before partial update header
        boolean newRendering = false;
        boolean oldRendering = false;
        if(AjaxUtil.isAjaxPartialRefresh(context)) {
            newRendering = true;
            // The previous flag is saved so the finally block can restore it; outside a partial
            // refresh newRendering stays false, so the flag is neither changed nor restored.
            oldRendering = AjaxUtil.isRendering(context);
            AjaxUtil.setRendering(context, newRendering);
        }
        
        try {
            ResponseWriter w = context.getResponseWriter();
            
            // The header is written only by the pass that switched rendering on: if rendering was
            // already on (oldRendering true), the resources are not written again. It also needs a
            // non-empty resource list from a UIViewRootEx.
            if(newRendering && !oldRendering) {
                // Extract the list of resources.
                UIViewRoot root = context.getViewRoot();
                if(root instanceof UIViewRootEx) {
                    UIViewRootEx rootEx = (UIViewRootEx)root;
                    List<Resource> res = rootEx.getEncodeResources();
                    if(res!=null && !res.isEmpty()) {
                        w.writeComment("XSP_UPDATE_HEADER_START");
                        JSUtil.writeln(w);
                        
                        // Update the common list interface!
                        ViewRootRendererEx2 rd = null;
                        // The loop walks from the view root's renderer through any FacesWrapper
                        // layers and does not stop at a match, so the innermost
                        // ViewRootRendererEx2 found wins.
                        for( Renderer r=rootEx.getRenderer(context); r!=null; r = (r instanceof FacesWrapper) ? (Renderer)((FacesWrapper)r).getWrapped() : null ) {
                            if((Object)r instanceof ViewRootRendererEx2) {
                                rd = (ViewRootRendererEx2)(Object)r;
                            }
                        }
                        if(rd!=null) {
                            List<Resource> common = rd.getCommonPartialUpdateResources(context, rootEx);
                            // Common partial-update resources are encoded before the view's own
                            // resources, and both sit inside the header comments.
                            encodeResources(context,rootEx,common);
                        }
                        
                        encodeResources(context,rootEx,res);
                        w.writeComment("XSP_UPDATE_HEADER_END");
                        JSUtil.writeln(w);
                    }
                }
            }
            
            List<String> scripts = scriptCollector.getScripts();
            List<String> scriptsOnLoad  = scriptCollector.getScriptsOnLoad();
            List<String> postScripts = scriptCollector.getPostScripts();
            // The block is written when at least one of the three lists is non-null, even if every
            // list is empty.
            if(scripts!=null || scriptsOnLoad!=null || postScripts!=null) {
                // Write the scripts
                boolean isAjax = newRendering || AjaxUtil.getAjaxComponent(context)!=null;
                
                if(isAjax) {
                    w.writeComment("XSP_UPDATE_SCRIPT_START");
                    JSUtil.writeln(w);
                }
                w.startElement("script", scriptCollector);
                w.writeAttribute("type", "text/javascript", null);      
                JSUtil.writeln(w);
                if(scripts!=null) {
                    for(String script:scripts) {
                        JSUtil.writeln(w);
                        w.writeText(script, null);
                    }
                }
                // Write the scripts to be run on load
                if(scriptsOnLoad!=null) {
                    JSUtil.writeln(w);
                    // On-load scripts share a single XSP.addOnLoad callback, in list order, placed
                    // after the plain scripts and before the post scripts.
                    w.write("XSP.addOnLoad(function() {");
                    for(String script:scriptsOnLoad) {
                        JSUtil.writeln(w);
                        w.writeText(script, null);
                    }
                    JSUtil.writeln(w);
                    w.write("}); \n");                 
                }
                if(postScripts!=null) {
                    for(String script:postScripts) {
                        JSUtil.writeln(w);
                        w.writeText(script, null);
                    }
                }
                
                // These are fixed methods that we only output for non-ajax requests
                if(!isAjax) {
                    FacesContextEx fc = (FacesContextEx) context;
                    SessionData session = fc.getSessionData();
                    // Client time zone state 2
                    if (session.getClientTimeZoneState() == 2) {
                        encodeTimeZoneMethod(context, w);
                    }
                    
                    encodeAutoScrollMethod(context, w);
                }
                JSUtil.writeln(w);
    
                w.endElement("script");
                JSUtil.writeln(w);
                if(isAjax) {
                    w.writeComment("XSP_UPDATE_SCRIPT_END");
                    JSUtil.writeln(w);
                }
                
            }
        } finally {
            if(newRendering) {
                AjaxUtil.setRendering(context, oldRendering);
            }
            // reset runs even if writing throws, so scripts from this pass are not carried into
            // the next one.
            scriptCollector.reset();
        }
    }
    

    protected void encodeTimeZoneMethod(FacesContext context, ResponseWriter w) throws IOException {
        Map<String,Cookie> cookies = TypedUtil.getRequestCookieMap(context.getExternalContext());                
        // Once the request carries an xspTimeZone cookie, the method is not emitted again.
        if(cookies.containsKey("xspTimeZone")) {
            return;
        }
        ViewRootRenderer.emitTimeZoneMethod(w);         
        JSUtil.writeln(w);
    }

    /** 
     * Write Auto Scroll Method.
     * Nothing is written if X and Y are both 0.
     * Otherwise,output JavaScript method to scroll automatically.
     *  
     * @param context FacesContext
     * @param w ResponseWriter
     */
    protected void encodeAutoScrollMethod(FacesContext context, ResponseWriter w) throws IOException {
        UIViewRootEx viewRoot = (UIViewRootEx)context.getViewRoot();
        int x = viewRoot.getScrollX();
        int y = viewRoot.getScrollY();
        // Only a positive offset scrolls: x 0 and y 120 writes XSP.scrollWindow(0,120);, while
        // zero or negative values for both write nothing.
        if(x > 0 || y > 0) {
            w.write(("XSP.scrollWindow(" + x + "," + y + ");"));
            JSUtil.writeln(w);
        }
    }
    
    private void encodeResources(FacesContext context, UIComponent resourceComponent, List<Resource> resources) throws IOException {
        // Encode all the resources
        if(resources!=null && !resources.isEmpty()) {
            for(Resource resource : resources) {
                // Resources that are not rendered, or are not an EncodableObject, are skipped;
                // each remaining one encodes itself against resourceComponent, which the callers
                // pass as the view root.
                if(resource.isRendered() && resource instanceof EncodableObject) {
                    EncodableObject obj = (EncodableObject)resource;
                    obj.encodeObject(context, resourceComponent);
                }
            }
        }
    }
    
}
