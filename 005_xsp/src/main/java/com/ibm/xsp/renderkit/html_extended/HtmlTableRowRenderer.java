/*
 * Renders a component as an HTML tr element, relying on the inherited encodeBegin and encodeEnd
 * for the guards, the id, the closing tag and the trailing newline. Only the attribute writing is
 * specialized. An XspTableRow is read through its typed getters; any other component is written
 * from the names in ATTRS plus the HTML event handlers.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.xsp.component.xp.XspTableRow;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class HtmlTableRowRenderer extends HtmlTagRenderer {
    /**
     * Tag name shared by encodeBegin and encodeEnd, so the start and end of the row match.
     */
    static final String TAG = "tr";
    /**
     * Used only on the fallback path of encodeAllAttributes, for components that are not an
     * XspTableRow.
     */
    static final String[] ATTRS = new String[] { "align", "valign", "title", "role" };

    public HtmlTableRowRenderer() {
    }

    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        // No checks of its own here. The inherited method throws NullPointerException on a null
        // context, component or writer, and writes nothing for an AJAX null writer or an
        // unrendered component.
        encodeBegin(context,component,TAG,ATTRS);
    }

    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        encodeEnd(context,component,TAG);
    }

	/**
	 * The XspTableRow branch ignores attrs and writes each value only when it is non-null and
	 * non-empty, so a getter returning "" adds nothing to the tag.
	 */
	protected void encodeAllAttributes(FacesContext context, UIComponent component, ResponseWriter writer, String[] attrs) throws IOException {
		if(component instanceof XspTableRow) {
			XspTableRow c = (XspTableRow)component;
			
            // Render align
            String align = c.getAlign();
            // Attributes are written in a fixed order, alphabetical by property name, regardless
            // of the order in ATTRS.
            if (align!=null && align.length()>0)
                writer.writeAttribute("align", align, "align");
    
            // Render dir
            String dir = c.getDir();
            if (dir!=null && dir.length()>0)
                writer.writeAttribute("dir", dir, "dir");
    
            // Render lang
            String lang = c.getLang();
            if (lang!=null && lang.length()>0)
                writer.writeAttribute("lang", lang, "lang");
    
            // Render onclick
            String onclick = c.getOnclick();
            if (onclick!=null && onclick.length()>0)
                writer.writeAttribute("onclick", onclick, "onclick");
    
            // Render ondblclick
            String ondblclick = c.getOndblclick();
            if (ondblclick!=null && ondblclick.length()>0)
                writer.writeAttribute("ondblclick", ondblclick, "ondblclick");
    
            // Render onkeydown
            String onkeydown = c.getOnkeydown();
            if (onkeydown!=null && onkeydown.length()>0)
                writer.writeAttribute("onkeydown", onkeydown, "onkeydown");
    
            // Render onkeypress
            String onkeypress = c.getOnkeypress();
            if (onkeypress!=null && onkeypress.length()>0)
                writer.writeAttribute("onkeypress", onkeypress, "onkeypress");
    
            // Render onkeyup
            String onkeyup = c.getOnkeyup();
            if (onkeyup!=null && onkeyup.length()>0)
                writer.writeAttribute("onkeyup", onkeyup, "onkeyup");
    
            // Render onmousedown
            String onmousedown = c.getOnmousedown();
            if (onmousedown!=null && onmousedown.length()>0)
                writer.writeAttribute("onmousedown", onmousedown, "onmousedown");
    
            // Render onmousemove
            String onmousemove = c.getOnmousemove();
            if (onmousemove!=null && onmousemove.length()>0)
                writer.writeAttribute("onmousemove", onmousemove, "onmousemove");
    
            // Render onmouseout
            String onmouseout = c.getOnmouseout();
            if (onmouseout!=null && onmouseout.length()>0)
                writer.writeAttribute("onmouseout", onmouseout, "onmouseout");
    
            // Render onmouseover
            String onmouseover = c.getOnmouseover();
            if (onmouseover!=null && onmouseover.length()>0)
                writer.writeAttribute("onmouseover", onmouseover, "onmouseover");
    
            // Render onmouseup
            String onmouseup = c.getOnmouseup();
            if (onmouseup!=null && onmouseup.length()>0)
                writer.writeAttribute("onmouseup", onmouseup, "onmouseup");
    
            // Render role
            String role = c.getRole();
            // Unlike the table renderer, no default role is supplied here, so an absent or empty
            // role leaves the attribute off the row.
            if (role!=null && role.length()>0)
                writer.writeAttribute("role", role, "role");
    
            // Render style
            String style = c.getStyle();
            if (style!=null && style.length()>0)
                writer.writeAttribute("style", style, "style");
    
            // Render styleClass
            String styleClass = c.getStyleClass();
            // The styleClass property is written under the HTML name class.
            if (styleClass!=null && styleClass.length()>0)
                writer.writeAttribute("class", styleClass, "styleClass");
    
            // Render title
            String title = c.getTitle();
            if (title!=null && title.length()>0)
                writer.writeAttribute("title", title, "title");
    
            // Render valign
            String valign = c.getValign();
            if (valign!=null && valign.length()>0)
                writer.writeAttribute("valign", valign, "valign");
                
        } else {
	        // render the listed attributes and event handlers
    		super.encodeAllAttributes(context, component, writer, attrs);
	    }
	}
}
