/*
 * Writes one HTML script element for a component, either with the component's value as inline
 * script text or with a src URL. encodeBegin reads each attribute from the XspOutputScript getters
 * when the component is that type, and from the generic attribute map by name otherwise. When both
 * value and src are empty, nothing is written. For a src URL, getScriptURL maps paths under the
 * site root through the view handler before the external context encodes them.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.xp.XspOutputScript;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JSUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

public class ScriptRenderer extends Renderer {
    
	/**
	 * Used for the type attribute when the component gives no type, so a script element never
	 * lacks one.
	 */
	private static final String type_default = "text/javascript";
	
	//======================================================================
	//
	// Rendering phase
	//
	//======================================================================
	
	@Override
    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {

		if (context == null || component == null) {
	    	throw new NullPointerException();
	    }
	    if (!component.isRendered()) {
	    	return;
	    }
	    
	    // comp stays null for any other component type, and each read below then falls back to the
	    // attribute map under the same attribute name.
	    XspOutputScript comp = null;
	    if (component instanceof XspOutputScript) {
	    	comp = (XspOutputScript) component;
	    }
	    
	    // Load the neede attributes
	    String type;
	    if (comp != null) {
	    	type = comp.getType();
	    } else {
	    	type = (String)component.getAttributes().get("type");
	    }
	    if (type == null) {
	    	type = type_default;
	    }

	    String charset;
	    if (comp != null) {
	    	charset = comp.getCharset();
	    } else {
	    	charset = (String)component.getAttributes().get("charset");
	    }

	    String src;
	    if (comp != null) {
	    	src = comp.getSrc();
	    } else {
	    	src = (String)component.getAttributes().get("src");
	    }
	    
	    boolean defer;
	    if (comp != null) {
	    	defer = comp.isDefer();
	    } else {
	    	// The map may hold a Boolean or some other object, so RenderUtil turns whatever is
	    	// stored into a boolean.
	    	Object value = component.getAttributes().get("defer");
	    	defer = RenderUtil.getBooleanValue(value);
	    }
	    
	    // Any non-null value is turned into text with toString, so a number or other object is
	    // written as its string form.
	    String value = null;
	    if (comp != null) {
	    	Object objVal = comp.getValue();
	    	if (objVal != null) {
	    		value = objVal.toString();
	    	}
	    } else {
	    	Object objVal = component.getAttributes().get("value");
	    	if (objVal != null) {
	    		value = objVal.toString();
	    	}
	    }
	    
	    String dojoEvent;
	    if (comp != null) {
	    	dojoEvent = comp.getDojoEvent();
	    } else {
	    	dojoEvent = (String)component.getAttributes().get("dojoEvent");
	    }
	    
	    String dojoArgs;
	    if (comp != null) {
	    	dojoArgs = comp.getDojoArgs();
	    } else {
	    	dojoArgs = (String)component.getAttributes().get("dojoArgs");
	    }
	    
	    ResponseWriter writer = context.getResponseWriter();
	    
	    // Inline text takes priority: with a non-empty value, src is never written even if set.
	    // With neither value nor src there is nothing to load, so no element is written at all,
	    // not even an empty one.
	    boolean text = StringUtil.isNotEmpty(value);
	    if (!text && StringUtil.isEmpty(src)) {
	    	return;
	    }
	    
	    writer.startElement("script", component);
	    writer.writeAttribute("type", type,"type");
	    if (defer) {
	    	writer.writeAttribute("defer", "true","defer");
	    }
	    // charset is written whenever it is non-null, even if empty, while the dojo attributes
	    // below need a non-empty value.
	    if (charset != null) {
	    	writer.writeAttribute("charset",charset,"charset");
	    }
	    if (StringUtil.isNotEmpty(dojoEvent)) {
	        writer.writeAttribute("event", dojoEvent, "dojoEvent");
	    }
	    if (StringUtil.isNotEmpty(dojoArgs)) {
	        writer.writeAttribute("args", dojoArgs, "dojoArgs");
	    }

	    if (!text) {
            // Only reached when there is no inline text, so at this point src is known to be
            // non-empty.
            writer.writeURIAttribute("src", getScriptURL(src,context), "src");
	    }
	    // Pass-through attributes are written after the renderer's own, while the start tag is
	    // still open.
	    if (component instanceof FacesAttrsObject) {
	    	FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
	        AttrsUtil.encodeAttrs(context, writer, attrsHolder);
	    }
	    if (text) {
	    	// The script text sits on its own lines between the start and end tags.
	    	JSUtil.writelnAfterStartTag(writer);
            writer.writeText(value,null);
	    	JSUtil.writeln(writer);
	    }
	    writer.endElement("script");
	    JSUtil.writeln(writer);
	}
	
	
	/**
	 * Returning false leaves any children to be encoded by the standard JSF path rather than by
	 * this renderer.
	 */
	@Override
	public boolean getRendersChildren() {
	    return false;
	}

    /**
     * Absolute URLs pass through unchanged. A path starting with "/" that does not already begin
     * with the context path goes through the view handler, so with context path "/app",
     * "/lib/a.js" is mapped while "/app/lib/a.js" is kept as it is. A path without a leading slash
     * skips that step. Every result is then passed to encodeResourceURL.
     */
    private String getScriptURL(String url, FacesContext context) {
    	if (FacesUtil.isAbsoluteUrl(url)) {
    		return url;
    	}
    	if (url.startsWith("/")) {
        	// An absolute url starting with the context path doesn't
        	// need to be mapped.
            String cpath = context.getExternalContext().getRequestContextPath();
    		if (!url.startsWith(cpath)) {
	    		url = context.getApplication().getViewHandler().getResourceURL(context, url);
	    	}
    	}
        return context.getExternalContext().encodeResourceURL(url);
    }

}
