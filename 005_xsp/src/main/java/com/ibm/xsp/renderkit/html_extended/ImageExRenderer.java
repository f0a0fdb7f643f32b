/*
 * Renders an image component as a single img element and produces all of its output in encodeEnd;
 * encodeBegin and encodeChildren only reject null arguments. The image path comes from the
 * component value. HtmlRendererUtil.getImageURL turns it into a URL that becomes src. The id, the
 * remaining attributes, class and any extra attrs follow before the element is closed. An
 * XspGraphicImage is read through its getters and any other component through its attribute map,
 * and the two paths handle a missing alt differently. A null or empty value produces no markup.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.xp.XspGraphicImage;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.renderkit.html_basic.HtmlRendererUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

public class ImageExRenderer extends Renderer {
    
    public ImageExRenderer() {
    }

    //
    // Rendering
    //

    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        // Only a null check. The start tag is deferred to encodeEnd, where the value is known and
        // an empty value can skip the element entirely.
        if (context==null || component==null) {
            throw new NullPointerException();
        }
    }

    /**
     * The img element is opened and closed entirely within encodeEnd, so this method writes
     * nothing.
     */
    public void encodeChildren(FacesContext context, UIComponent component) {
        if (context == null || component == null) {
    		throw new NullPointerException();
    	}
    }

    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        if (context==null || component==null) {
            throw new NullPointerException();
        }
        
        ResponseWriter writer = context.getResponseWriter();
        
        // Test for Ajax Null Response
        if(AjaxUtil.isAjaxNullResponseWriter(writer)){
        	return;
        }
        					
        // Null for any component that is not an XspGraphicImage, which selects the attribute-map
        // branches below.
        XspGraphicImage imageComponent = null; 
        if (component instanceof XspGraphicImage) {
        	imageComponent = (XspGraphicImage) component;
        }
        
        // calc img path
        String image = imageComponent != null ? (String) imageComponent.getValue() : (String) component.getAttributes().get("value");
        // Both null and "" end rendering here, before startElement, so an image without a value
        // produces no img tag and no id.
        if (StringUtil.isEmpty( image)) {
        	return;
        }
        image = HtmlRendererUtil.getImageURL(context, image);
        
        writer.startElement("img", component);
        
        // Every img written by this renderer carries the component's client id.
        writer.writeAttribute("id", component.getClientId(context), "id");
        
        //now write the src attibute to the writer
        writer.writeAttribute("src", image, null);
        
        // Render all the Attributes
		if( imageComponent != null ) {
	        // On this path alt is always written: a null alt becomes alt="". The other getters are
	        // checked only for null, so an empty string is still written as an empty attribute,
	        // unlike in the table renderers.
	        String val = imageComponent.getAlt();
			if(val!=null)
				writer.writeAttribute("alt",val,null);
			else
				writer.writeAttribute("alt","",null);
			val = imageComponent.getDir();
			if(val!=null)
				writer.writeAttribute("dir",val,null);
			val = imageComponent.getRole();
			if(val!=null)
				writer.writeAttribute("role",val,null);
			val = imageComponent.getHeight();
			if(val!=null)
				writer.writeAttribute("height",val,null);
			// A boolean attribute, written in the ismap="ismap" form and only when true.
			boolean ismap = imageComponent.isIsmap();
			if(ismap)
				writer.writeAttribute("ismap","ismap",null);
			val = imageComponent.getLang();
			if(val!=null)
				writer.writeAttribute("lang",val,null);
			val = imageComponent.getLongdesc();
			if(val!=null)
				writer.writeAttribute("longdesc",val,null);
			val = imageComponent.getOnblur();
			if(val!=null)
				writer.writeAttribute("onblur",val,null);
			val = imageComponent.getOnclick();
			if(val!=null)
				writer.writeAttribute("onclick",val,null);
			val = imageComponent.getOndblclick();
			if(val!=null)
				writer.writeAttribute("ondblclick",val,null);
			val = imageComponent.getOnkeydown();
			if(val!=null)
				writer.writeAttribute("onkeydown",val,null);
			val = imageComponent.getOnkeypress();
			if(val!=null)
				writer.writeAttribute("onkeypress",val,null);
			val = imageComponent.getOnkeyup();
			if(val!=null)
				writer.writeAttribute("onkeyup",val,null);
			val = imageComponent.getOnmousedown();
			if(val!=null)
				writer.writeAttribute("onmousedown",val,null);
			val = imageComponent.getOnmousemove();
			if(val!=null)
				writer.writeAttribute("onmousemove",val,null);
			val = imageComponent.getOnmouseout();
			if(val!=null)
				writer.writeAttribute("onmouseout",val,null);
			val = imageComponent.getOnmouseover();
			if(val!=null)
				writer.writeAttribute("onmouseover",val,null);
			val = imageComponent.getOnmouseup();
			if(val!=null)
				writer.writeAttribute("onmouseup",val,null);
			val = imageComponent.getStyle();
			if(val!=null)
				writer.writeAttribute("style",val,null);
			val = imageComponent.getTitle();
			if(val!=null)
				writer.writeAttribute("title",val,null);
			val = imageComponent.getUsemap();
			if(val!=null)
				writer.writeAttribute("usemap",val,null);
			val = imageComponent.getWidth();
			if(val!=null)
				writer.writeAttribute("width",val,null);
			
		} else {
			// On the attribute-map path a missing alt is simply omitted, with no empty default.
			// Each value is cast to String, so a non-String entry throws ClassCastException.
			String alt = (String) component.getAttributes().get("alt");
			if(alt!=null) writer.writeAttribute("alt", alt, "alt");
			String dir = (String) component.getAttributes().get("dir");
			if(dir!=null) writer.writeAttribute("dir", dir, "dir");
			String role = (String) component.getAttributes().get("role");
			if(role!=null) writer.writeAttribute("role", role, "role");
			String height = (String) component.getAttributes().get("height");
			if(height!=null) writer.writeAttribute("height", height, "height");
			String width = (String) component.getAttributes().get("width");
			if(width!=null) writer.writeAttribute("width", width, "width");
			String lang = (String) component.getAttributes().get("lang");
			if(lang!=null) writer.writeAttribute("lang", lang, "lang");
			String longdesc = (String) component.getAttributes().get("longdesc");
			if(longdesc!=null) writer.writeAttribute("longdesc", longdesc, "longdesc");
			String onblur = (String) component.getAttributes().get("onblur");
			if(onblur!=null) writer.writeAttribute("onblur", onblur, "onblur");
			String onclick = (String) component.getAttributes().get("onclick");
			if(onclick!=null) writer.writeAttribute("onclick", onclick, "onclick");
			String ondblclick = (String) component.getAttributes().get("ondblclick");
			if(ondblclick!=null) writer.writeAttribute("ondblclick", ondblclick, "ondblclick");
			String onkeydown = (String) component.getAttributes().get("onkeydown");
			if(onkeydown!=null) writer.writeAttribute("onkeydown", onkeydown, "onkeydown");
			String onkeypress = (String) component.getAttributes().get("onkeypress");
			if(onkeypress!=null) writer.writeAttribute("onkeypress", onkeypress, "onkeypress");
			String onkeyup = (String) component.getAttributes().get("onkeyup");
			if(onkeyup!=null) writer.writeAttribute("onkeyup", onkeyup, "onkeyup");
			String onmousedown = (String) component.getAttributes().get("onmousedown");
			if(onmousedown!=null) writer.writeAttribute("onmousedown", onmousedown, "onmousedown");
			String onmousemove = (String) component.getAttributes().get("onmousemove");
			if(onmousemove!=null) writer.writeAttribute("onmousemove", onmousemove, "onmousemove");
			String onmouseout = (String) component.getAttributes().get("onmouseout");
			if(onmouseout!=null) writer.writeAttribute("onmouseout", onmouseout, "onmouseout");
			String onmouseover = (String) component.getAttributes().get("onmouseover");
			if(onmouseover!=null) writer.writeAttribute("onmouseover", onmouseover, "onmouseover");
			String onmouseup = (String) component.getAttributes().get("onmouseup");
			if(onmouseup!=null) writer.writeAttribute("onmouseup", onmouseup, "onmouseup");
			String style = (String) component.getAttributes().get("style");
			if(style!=null) writer.writeAttribute("style", style, "style");
			String title = (String) component.getAttributes().get("title");
			if(title!=null) writer.writeAttribute("title", title, "title");
			String usemap = (String) component.getAttributes().get("usemap");
			if(usemap!=null) writer.writeAttribute("usemap", usemap, "usemap");
			// ismap is read as a raw Object and converted through RenderUtil.getBooleanValue. It
			// appears only when the entry is present and that conversion yields true.
			Object ismap = component.getAttributes().get("ismap");
			if(ismap!=null && RenderUtil.getBooleanValue(ismap)) writer.writeAttribute("ismap", "ismap", null);
		}

		// On both paths, class is written after the other attributes, taken from the styleClass
		// getter or map entry.
		String graphicClass;
		if (imageComponent != null) {
			graphicClass = imageComponent.getStyleClass();
		}
		else {
			graphicClass = (String) component.getAttributes().get("styleClass");
		}
		if (graphicClass != null)
	       writer.writeAttribute("class", graphicClass, "styleClass");
	   
		// Extra attrs are added last, while the img start tag is still open, so they land on the
		// same element.
		if(component instanceof FacesAttrsObject) {
			FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
			AttrsUtil.encodeAttrs(context, writer, attrsHolder);
		}
        // Closes the element with no trailing newline, unlike HtmlTagRenderer.encodeEnd.
        writer.endElement("img");
   }
   
}
