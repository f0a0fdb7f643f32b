package com.ibm.xsp.ajax;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.application.UniqueViewIdManager;
import com.ibm.xsp.application.ViewHandlerEx;
import com.ibm.xsp.component.FacesAjaxComponent;
import com.ibm.xsp.component.UIViewRootEx;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Helper class for handling partial refresh.
 * <p> 
 * The helper function provided by this class work of course only inside an Ajax request.
 * However, the helper functions are always safe to be called and won't cause side-effects.
 * If they are called for a full page refresh, they'll just return null or false.
 * </p>
 */
public class AjaxUtil {

	public static final String AJAX_VIEWID = "$$viewid";
	public static final String AJAX_AXTARGET = "$$axtarget";
	public static final String AJAX_COMPID = "$$ajaxid";
	public static final String AJAX_MODE = "$$ajaxmode";

	/**
	 * Flag indicating whether the current request is a partial refresh.
	 * @param context Faces context
	 */
	public static boolean isAjaxPartialRefresh(FacesContext context) {
		// These helpers cast the context, so they need a FacesContextEx. A plain FacesContext
		// throws ClassCastException.
		return ((FacesContextEx)context).isAjaxPartialRefresh();
	}
	
	/**
	 * Get the Ajax mode of the partial refresh request
	 * @param context Faces context
	 * @return  the Ajax mode or null if this is a full page refresh
	 */
	public static String getAjaxMode(FacesContext context) {
		// This reads the raw request parameter and gives null when it is absent.
		return TypedUtil.getRequestParameterMap(context.getExternalContext()).get(AJAX_MODE);
	}
	
	/**
	 * Get the component id (without the context) of the current refresher component
	 * @param context Faces context
	 * @return the component id or null if this is not a partial refresh
	 */
	public static String getAjaxComponentId(FacesContext context) {
		return ((FacesContextEx)context).getPartialRefreshId();
	}

	/**
	 * Get the component proxy of the current refresher component
	 * @param context Faces context
	 * @return the refresher component or null if this is not a partial refresh
	 */
	public static FacesAjaxComponent getAjaxComponent(FacesContext context) {
		return ((FacesContextEx)context).getAjaxComponent();
	}

	/**
	 * Compute the client id of a component
	 * @param context Faces context
	 * @param component component
	 * @return the client id of the component
	 */
	public static String computeComponentId(FacesContext context, UIComponent component) {
		return component.getClientId(context);
	}

	/**
	 * Component is getting the chance to render markup
	 * @param context Faces context
	 * @return true if the component is rendering markup, false if the content won't be in the markup (ex: updating form in partial refresh)
	 */
	public static boolean isRendering(FacesContext context) {
		return ((FacesContextEx)context).isAjaxRendering();
	}

	/**
	 * Component is getting the chance to render markup
	 * @param context Faces context
	 * @param component the component that is rendered
	 * @return true if the component is part of the partial refresh chain, false if the content won't be in the markup
	 */
	public static boolean isRendered(FacesContext context, UIComponent component) {
		return ((FacesContextEx)context).isAjaxRendered(component);
	}

	/**
	 * Internal API to check if the tree is rendered
	 */
	public static boolean isInRenderedChain(FacesContextEx facesContext, UIComponent component) {
		// When the whole tree is rendered, every component is in the chain. Otherwise only
		// components under the partial refresh client id are, and with no refresh id none are.
		if(facesContext.isAjaxWholeTreeRendered())
			return true;
		// Partial refresh?
		String id = facesContext.getPartialRefreshId();
		if(StringUtil.isNotEmpty(id)) {
			return FacesUtil.isClientIdChildOf(facesContext, component, id);
		}
		return false;
	}

	/**
	 * Indicate to the components that they're rendering markup
	 * @param context Faces context
	 * @param b true if the following components are rendering markup, false otherwise
	 */
	public static void setRendering(FacesContext context, boolean b) {
		((FacesContextEx)context).setAjaxRendering(b);
	}

	/**
	 * Test if a response writer is a dummy NullResponseWriter
	 */
	public static boolean isAjaxNullResponseWriter(ResponseWriter rw) {
		return rw instanceof NullResponseWriter;
	}

	/**
	 * This method generates the URL for the Ajax partial refresh.
	 * In theory, the generated URL is opaque, but if you want to generate your own handlers, you can use this URL.
	 * @param context Faces context
	 * @param c component that is rendered and supports partial refresh
	 * @param params path appended to the servlet path
	 * @param ids ids updated by the partial refresh
	 * @return the generated URL
	 */
	public static String getAjaxUrl(FacesContext context, UIComponent c, String params, String ids) {
	    ExternalContext exCtx = context.getExternalContext();

        // Use exCtx
        String contextPath = exCtx.getRequestContextPath();
        String renderingServletPath = exCtx.getRequestServletPath();
        
        // Build the URL
        boolean firstParameter = false;
        StringBuilder buf = new StringBuilder();
        buf.append(contextPath);
        buf.append(renderingServletPath);

        // Additional parameters?
		if(StringUtil.isNotEmpty(params)) {
        	// The slash is added only when it is missing, so "x" and "/x" give the same URL.
        	if(!params.startsWith("/"))
        		buf.append("/"); // Add a slash
        	buf.append(params);
        }

        if(StringUtil.isNotEmpty(ids)) {
    		if(firstParameter)
            	buf.append('&');
            else
            	buf.append('?');
    		firstParameter = true;
        	
			buf.append(AJAX_AXTARGET);
			buf.append("=");
			buf.append(ids);
        }

		// The uniqueViewId
    	String uniqueViewId = UniqueViewIdManager.getUniqueViewId(context.getViewRoot());
    	// The view id parameter is added only when the view root has one. An empty id leaves it
    	// out.
    	if(StringUtil.isNotEmpty(uniqueViewId)) {
    		if(firstParameter)
            	buf.append('&');
            else
            	buf.append('?');
    		firstParameter = true;

			buf.append(AJAX_VIEWID);
    		buf.append("=");
    		buf.append(uniqueViewId);
    	}
    	return buf.toString();
	}
	
    // Internal API used by the ViewRoot when partial refreshing the page
	public static void initRender(FacesContext context) throws IOException {
		ViewHandlerEx viewHandler = (ViewHandlerEx)context.getApplication().getViewHandler();
		viewHandler.doInitRender(context);
	}

	/**
	 * Renders the markup of the view componenent (the full page of a partial refresh).
	 * <p>
	 * Before the rendering, the render is initialized when requested. 
	 * </p>
	 * 
	 * @param context faces context
	 * @param cb render callback called at the appropriate time during the rendering
	 * @param render this should usually be set to true
	 */
	public static void renderMarkup(FacesContext context, RenderCallback cb, boolean render) throws IOException {
		// The init step runs only when render is true. The root renders its markup either way.
		if(render) {
			initRender(context);
		}

		// Actual Rendering the ViewRoot
		UIViewRootEx root = (UIViewRootEx)context.getViewRoot();
		root.renderMarkup(context, cb);
	}
}
