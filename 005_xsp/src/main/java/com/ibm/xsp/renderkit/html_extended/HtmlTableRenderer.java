/*
 * Renders a component as an HTML table element, adding an optional caption element as its first
 * child. encodeBegin checks its arguments and writes nothing for an AJAX null response writer or
 * an unrendered component. Otherwise it hands the tag to the inherited encodeBegin, which opens
 * the element, writes the id, calls this class's encodeAllAttributes and then writes any extra
 * attrs. Afterwards it adds role and the caption. An XspTable is read through its getters, and any
 * other component through its attribute map under the same names.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.xsp.ajax.AjaxUtil;
import com.ibm.xsp.component.xp.XspTable;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class HtmlTableRenderer extends HtmlTagRenderer {
    /**
     * Element name used by both encodeBegin and encodeEnd, so the start and end tags always match.
     */
    static final String TAG = "table";
    /**
     * Attribute names passed to the inherited encodeBegin. Only the non-XspTable path of
     * encodeAllAttributes writes from this list; the XspTable path reads its own fixed set of
     * getters.
     */
    static final String[] ATTRS = new String[] {"summary", "border", "cellspacing", "cellpadding", "align"};

    public HtmlTableRenderer() {
    }

    public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
        // The guards are repeated here because this method writes more after the inherited call
        // and needs the writer itself.
        if (context == null || component == null) {
            throw new NullPointerException();
        }

        ResponseWriter w = context.getResponseWriter();

        if (w == null) {
            throw new NullPointerException();
        }

        // Test for Ajax Null Response
        if (AjaxUtil.isAjaxNullResponseWriter(w)) {
            return;
        }

        // If the component is not rendered, stop
        if (!component.isRendered()) {
            return;
        }

        // Leaves the table start tag open, so the role attribute below can still be added to it.
        // Starting the caption element afterwards closes that start tag.
        encodeBegin(context, component, TAG, ATTRS);
        encodeFocusAttributes(w, component);

        // Null when the component is not an XspTable, which selects the attribute-map branch
        // below.
        XspTable tcomponent = component instanceof XspTable ? (XspTable)component : null;
        String caption;
        String captionStyleClass;
        String role;
        if (tcomponent != null) {
            caption = tcomponent.getCaption();
            captionStyleClass = tcomponent.getCaptionStyleClass();
            role = tcomponent.getRole();
        } else {
            // These values come from the generic attribute map. A non-String value under any of
            // these three keys makes the cast throw ClassCastException.
            caption = (String)component.getAttributes().get("caption");
            captionStyleClass = (String)component.getAttributes().get("captionStyleClass");
            role = (String)component.getAttributes().get("role");
        }
        
        // Must come before the caption element, because attributes can only be added while the
        // table start tag is still open.
        if (role != null) {
            w.writeAttribute("role", role, null);
        }

        // Written here, before any children are rendered, so the caption lands as the first child
        // of the table, ahead of its rows. A null caption writes no element; an empty one still
        // writes an empty caption element.
        if (caption != null) {
            w.startElement("caption", component);

            if (captionStyleClass != null) {
                w.writeAttribute("class", captionStyleClass, null);
            }

            // writeText escapes the caption as element text instead of emitting it as markup.
            w.writeText(caption, "caption");
            w.endElement("caption");
        }
    }

    /**
     * Delegates to the inherited encodeEnd, which repeats the null, AJAX and rendered checks,
     * closes the table element and writes a newline.
     */
    public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
        encodeEnd(context, component, TAG);
    }

	/**
	 * Replaces the inherited list-driven attribute writing. For an XspTable the attrs array is
	 * ignored, and most values are written only when the getter returns a non-empty string, so
	 * null and "" are treated alike. Any other component falls back to the list plus the HTML
	 * event handlers.
	 */
	protected void encodeAllAttributes(FacesContext context, UIComponent component, ResponseWriter writer, String[] attrs) throws IOException {
		if(component instanceof XspTable) {
			XspTable c = (XspTable)component;
			
            // Render accesskey
            String accesskey = c.getAccesskey();
            if (accesskey!=null && accesskey.length()>0)
                writer.writeAttribute("accesskey", accesskey, "accesskey");
    
            // Render align
            String align = c.getAlign();
            if (align!=null && align.length()>0)
                writer.writeAttribute("align", align, "align");
    
            // Render border
            String border = c.getBorder();
            if (border!=null && border.length()>0)
                writer.writeAttribute("border", border, "border");
    
            // Render caption
            String caption = c.getCaption();
            // On this path the caption also goes out as an attribute of the table tag, separately
            // from the caption element that encodeBegin writes later.
            if (caption!=null && caption.length()>0)
                writer.writeAttribute("caption", caption, "caption");
    
            // Render captionStyleClass
            String captionStyleClass = c.getCaptionStyleClass();
            if (captionStyleClass!=null && captionStyleClass.length()>0)
                writer.writeAttribute("captionStyleClass", captionStyleClass, "captionStyleClass");
    
            // Render cellpadding
            String cellpadding = c.getCellpadding();
            if (cellpadding!=null && cellpadding.length()>0)
                writer.writeAttribute("cellpadding", cellpadding, "cellpadding");
    
            // Render cellspacing
            String cellspacing = c.getCellspacing();
            if (cellspacing!=null && cellspacing.length()>0)
                writer.writeAttribute("cellspacing", cellspacing, "cellspacing");
    
            // Render dir
            String dir = c.getDir();
            if (dir!=null && dir.length()>0)
                writer.writeAttribute("dir", dir, "dir");
    
            // Render lang
            String lang = c.getLang();
            if (lang!=null && lang.length()>0)
                writer.writeAttribute("lang", lang, "lang");
    
            // Render onblur
            String onblur = c.getOnblur();
            if (onblur!=null && onblur.length()>0)
                writer.writeAttribute("onblur", onblur, "onblur");
    
            // Render onclick
            String onclick = c.getOnclick();
            if (onclick!=null && onclick.length()>0)
                writer.writeAttribute("onclick", onclick, "onclick");
    
            // Render ondblclick
            String ondblclick = c.getOndblclick();
            if (ondblclick!=null && ondblclick.length()>0)
                writer.writeAttribute("ondblclick", ondblclick, "ondblclick");
    
            // Render onfocus
            String onfocus = c.getOnfocus();
            if (onfocus!=null && onfocus.length()>0)
                writer.writeAttribute("onfocus", onfocus, "onfocus");
    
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
            // Unlike the other attributes here, role always appears on an XspTable: a null or ""
            // role produces role="presentation".
            if (role!=null && role.length()>0)
                writer.writeAttribute("role", role, "role");
            else
                writer.writeAttribute("role", "presentation", "role");
    
            // Render style
            String style = c.getStyle();
            if (style!=null && style.length()>0)
                writer.writeAttribute("style", style, "style");
    
            // Render styleClass
            String styleClass = c.getStyleClass();
            // The styleClass property maps to the HTML class attribute. This is the only place in
            // this list where the written name differs from the property name.
            if (styleClass!=null && styleClass.length()>0)
                writer.writeAttribute("class", styleClass, "styleClass");
    
            // Render summary
            String summary = c.getSummary();
            if (summary!=null && summary.length()>0)
                writer.writeAttribute("summary", summary, "summary");
    
            // Render tabindex
            String tabindex = c.getTabindex();
            if (tabindex!=null && tabindex.length()>0)
                writer.writeAttribute("tabindex", tabindex, "tabindex");
    
            // Render title
            String title = c.getTitle();
            if (title!=null && title.length()>0)
                writer.writeAttribute("title", title, "title");
    
            // Render width
            String width = c.getWidth();
            if (width!=null && width.length()>0)
                writer.writeAttribute("width", width, "width");
                
        } else {
	        // render the listed attributes and event handlers
    		super.encodeAllAttributes(context, component, writer, attrs);
	    }
	}
	
}
