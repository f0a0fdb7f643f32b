/*
 * Renders a collapsible section as four parts: a hidden input holding the closed flag, an outer
 * region div, a title div containing two header anchors, and a body div for the children.
 * encodeBegin writes both an open-state and a closed-state header and gives each an inline display
 * style, so only the one matching the current state shows; the body gets the matching style too.
 * encodeBegin leaves the body div and the outer div open, so encodeEnd must run after the children
 * to close them. On postback, decode reads the hidden input named after the client id and updates
 * the component's closed flag, which the next encodeBegin reads.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UISection;
import com.ibm.xsp.component.xp.XspSection;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.renderkit.html_basic.HtmlRendererUtil;
import com.ibm.xsp.util.DirLangUtil;
import com.ibm.xsp.util.JSUtil;
import com.ibm.xsp.util.JavaScriptUtil;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Extends the shared HTML base renderer. Every element id it writes is the component's client id
 * plus one of the suffixes below, so decode and the header markup must agree on them.
 */
public class SectionRenderer extends HtmlBasicRenderer {
	
	/**
	 * Id suffixes appended to the client id. For client id "s1", the hidden input is "s1_closed",
	 * the title div "s1_title", the state divs "s1_open" and "s1_close", the body "s1_contents",
	 * and the header anchors "s1_lk_open" and "s1_lk_close".
	 */
	private final String _INITCLOSED = "_closed";
	private final String _SECTIONHEADER = "_lk";
	private final String _CONTENTS = "_contents";
	private final String _OPENED = "_open";
	private final String _CLOSED = "_close";
	private final String _TITLE = "_title";

	/**
	 * Class suffixes appended to the user's styleClass; for styleClass "sec" they build names such
	 * as "sec-header", "sec-box-header" and "sec-body". No class is written when styleClass is
	 * empty.
	 */
	private final String _HEADER = "-header";
	private final String _UNDERLINE = "-underline";
	private final String _WIDE = "-wide";
	private final String _BOX = "-box";
	private final String _TAB = "-tab";
	private final String _LAYOUT = "-layout";
	private final String _BODY = "-body";
	
	/**
	 * Inline styles that show or hide the open-state header, the closed-state header and the body
	 * according to the closed flag.
	 */
	private final String _DISPLAY_NONE = "display: none;";
	private final String _DISPLAY_BLOCK = "display: block;";
	
	// Section Type string 
	private final String TYPE_WIDE = "wide";
	private final String TYPE_BOX = "box";
	private final String TYPE_TAB = "tab";
	/**
	 * Section type names, compared case-insensitively; a missing type becomes "default", and any
	 * unrecognised type is handled as default.
	 */
	private final String TYPE_DEFAULT  = "default";
	
	/**
	 * Default header icons used when the component gives no image of its own; the collapsed icon
	 * has a separate right-to-left variant.
	 */
	private final static String SECTION_EXPANDED_IMAGE ="/.ibmxspres/global/theme/common/images/section_expanded.gif";
	private final static String SECTION_COLLAPSED_IMAGE ="/.ibmxspres/global/theme/common/images/section_collapsed.gif";
    private final static String SECTION_COLLAPSED_IMAGE_RTL ="/.ibmxspres/global/theme/common/images/section_collapsed_rtl.gif";

	//======================================================================
	//
	// Decoding phase
	//
	//======================================================================
	
	public void decode(FacesContext context, UIComponent component) {
		// The request parameter has the same name as the hidden input written in encodeBegin, so
		// this read pairs with that element.
		if (context == null || component == null) {
	    	throw new NullPointerException();
	    }	    	      
		
	    String fieldId = component.getClientId(context) + _INITCLOSED;
	    String state = (String)context.getExternalContext().getRequestParameterMap().get(fieldId);
	    // A missing or empty parameter leaves the closed flag untouched. Any non-empty value sets
	    // it: Boolean.valueOf gives true only for "true" in any letter case, so "false" or any
	    // other text reopens the section.
	    if(StringUtil.isNotEmpty(state)) {
	    	if (Boolean.valueOf(state)) {
	    		((UISection)component).setClosed(true);
	    	}else{
	    		((UISection)component).setClosed(false);
	    	}
	    }
	}
	
	
	
	//======================================================================
	//
	// Rendering phase
	//
	//======================================================================
	
	public void encodeBegin(FacesContext context, UIComponent component) throws IOException {

		if (context == null || component == null) {
	    	throw new NullPointerException();
	    }
	    if (!component.isRendered()) {
	    	return;
	    }
	    
	    // Cast without a check: this renderer requires a UISection, while the XspSection typed
	    // getters are used only when available.
	    UISection section = (UISection)component;
	    XspSection sec_comp = null;
	    
	    if (component instanceof XspSection) {
	    	sec_comp = (XspSection) component;
	    }
        String id = component.getClientId(context);
        boolean closed;
        // Read once and used for the hidden input, aria-expanded and every display style below, so
        // all of them agree within one render.
        closed = ((UISection)component).isClosed();

	    // Load the requested attributes
	    
	    String section_title;
	    String styleClass;
	    String tabindex;
	    String dir;
	    String lang;
	    String accesskey;
	    String role;
	    boolean disabled;
	    String style;
	    String headerStyle;
	    String type;
	    String onfocus;
	    String onblur;
	    String onclick;
	    String ondblclick;
	    String onkeydown;
	    String onkeypress;
	    String onkeyup;
	    String onmousedown;
	    String onmousemove;
	    String onmouseout;
	    String onmouseover;
	    String onmouseup;

	    // Load the requested attributes
	    if (sec_comp != null) {
	    	section_title = sec_comp.getTitle();
		    styleClass = sec_comp.getStyleClass();
		    tabindex = sec_comp.getTabindex();
		    dir = sec_comp.getDir();
		    lang = sec_comp.getLang();
		    accesskey = sec_comp.getAccesskey();
		    role = sec_comp.getRole();
		    disabled = sec_comp.isDisabled();
		    style = sec_comp.getStyle();
		    headerStyle = sec_comp.getHeaderStyle();
		    type = sec_comp.getType();
		    onfocus = sec_comp.getOnfocus();
		    onblur = sec_comp.getOnblur();
		    onclick = sec_comp.getOnclick();
		    ondblclick = sec_comp.getOndblclick();
		    onkeydown = sec_comp.getOnkeydown();
		    onkeypress = sec_comp.getOnkeypress();
		    onkeyup = sec_comp.getOnkeyup();
		    onmousedown = sec_comp.getOnmousedown();
		    onmousemove = sec_comp.getOnmousemove();
		    onmouseout = sec_comp.getOnmouseout();
		    onmouseover = sec_comp.getOnmouseover();
		    onmouseup = sec_comp.getOnmouseup();
	    }else{
	    	section_title = (String)component.getAttributes().get("title");
		    styleClass = (String)component.getAttributes().get("styleClass");
		    tabindex = (String)component.getAttributes().get("tabindex");
		    dir = (String)component.getAttributes().get("dir");
		    lang = (String)component.getAttributes().get("lang");
		    accesskey = (String)component.getAttributes().get("accesskey");
		    role = (String)component.getAttributes().get("role");
		    // Unlike the other attributes, disabled is read as a Boolean object and unboxed here.
		    disabled = (Boolean)component.getAttributes().get("disabled");
		    style = (String)component.getAttributes().get("style");
		    headerStyle = (String)component.getAttributes().get("headerStyle");
		    type = (String)component.getAttributes().get("type");
		    onfocus = (String)component.getAttributes().get("onfocus");
		    onblur = (String)component.getAttributes().get("onblur");
		    onclick = (String)component.getAttributes().get("onclick");
		    ondblclick = (String)component.getAttributes().get("ondblclick");
		    onkeydown = (String)component.getAttributes().get("onkeydown");
		    onkeypress = (String)component.getAttributes().get("onkeypress");
		    onkeyup = (String)component.getAttributes().get("onkeyup");
		    onmousedown = (String)component.getAttributes().get("onmousedown");
		    onmousemove = (String)component.getAttributes().get("onmousemove");
		    onmouseout = (String)component.getAttributes().get("onmouseout");
		    onmouseover = (String)component.getAttributes().get("onmouseover");
		    onmouseup = (String)component.getAttributes().get("onmouseup");
	    }
	    
	    // Defaulting here means the equalsIgnoreCase calls below and in renderSectionHeader always
	    // have a type to compare.
	    if (type == null){
	    	type = TYPE_DEFAULT;
	    }
	    
	    ResponseWriter writer = context.getResponseWriter();
	    
	    // Output the hidden input field used to maintain the section state on the server
	    
	    writer.startElement("input", component);

	    // id and name are both clientId + "_closed", so decode can find the posted value under
	    // that name. Its value is the current closed flag as "true" or "false".
	    writer.writeAttribute("id", id + _INITCLOSED, null);
        writer.writeAttribute("name", id + _INITCLOSED, null);
	    writer.writeAttribute("type", "hidden", null);
	    writer.writeAttribute("value", Boolean.toString(closed), null);

	    writer.endElement("input");

	    
	    // Output the div tag for the section region
	    writer.startElement("div", component);

	    writer.writeAttribute("id", id, null);
	    if (StringUtil.isNotEmpty(styleClass)) {
	    	writer.writeAttribute("class", styleClass, null);
	    }
	    if (StringUtil.isNotEmpty(section_title)) {
	    	writer.writeAttribute("title", section_title, null);
	    }
	    if (StringUtil.isNotEmpty(dir)) {
	    	writer.writeAttribute("dir", dir, null);
	    }
	    if (StringUtil.isNotEmpty(lang)) {
	    	writer.writeAttribute("lang", lang, null);
	    }
	    if (StringUtil.isNotEmpty(role)) {
	    	writer.writeAttribute("role", role, null);
	    } else {
	    	// Without a role of its own the section is announced as a region, labelled by the
	    	// title div whose id is written next.
	    	writer.writeAttribute("role", "region", null);
	    }
	    writer.writeAttribute("aria-labelledby", id + _TITLE, null);
	    // Inverse of the closed flag: closed=true gives aria-expanded="false".
	    writer.writeAttribute("aria-expanded", Boolean.toString(!closed), null);
	    if (disabled) {
	    	writer.writeAttribute("aria-disabled", "true", null);
	    }
	    
	    if (StringUtil.isNotEmpty(style)) {
	    	writer.writeAttribute("style", style, null);
	    }

	    // Event handlers are written whenever they are non-null, even if empty, while the text
	    // attributes above need a non-empty value.
	    if (onclick != null) {
	    	writer.writeAttribute("onclick",onclick,"onclick");
	    }
	    if (ondblclick != null) {
	    	writer.writeAttribute("ondblclick",ondblclick,"ondblclick");
	    }
	    if (onkeydown != null) {
	    	writer.writeAttribute("onkeydown",onkeydown,"onkeydown");
	    }
	    if (onkeypress != null) {
	    	writer.writeAttribute("onkeypress",onkeypress,"onkeypress");
	    }
	    if (onkeyup != null) {
	    	writer.writeAttribute("onkeyup",onkeyup,"onkeyup");
	    }
	    if (onmousedown != null) {
	    	writer.writeAttribute("onmousedown",onmousedown,"onmousedown");
	    }
	    if (onmousemove != null) {
	    	writer.writeAttribute("onmousemove",onmousemove,"onmousemove");
	    }
	    if (onmouseout != null) {
	    	writer.writeAttribute("onmouseout",onmouseout,"onmouseout");
	    }
	    if (onmouseover != null) {
	    	writer.writeAttribute("onmouseover",onmouseover,"onmouseover");
	    }
	    if (onmouseup != null) {
	    	writer.writeAttribute("onmouseup",onmouseup,"onmouseup");
	    }

	    // About the HTML pass thru attributes
        if (component instanceof FacesAttrsObject) {
        	FacesAttrsObject attrsHolder = (FacesAttrsObject)component;
            AttrsUtil.encodeAttrs(context, writer, attrsHolder);
        }
        
        /* Using an anchor (a) wrapping an img for the section icon */
	    
	    // Output the title of the section
	    writer.startElement("div", component);
	    writer.writeAttribute("id", id + _TITLE, null);
	    writer.writeAttribute("role", "heading", null);
	    
	    // Adding css style to the section heading
	    if (type.equalsIgnoreCase(TYPE_WIDE)){
	    	if (StringUtil.isNotEmpty(styleClass)) {
	    		writer.writeAttribute("class", styleClass +_WIDE+_HEADER, null);
	    	}
	    	if (StringUtil.isNotEmpty(headerStyle)) {
	    		writer.writeAttribute("style", headerStyle, null);	
	    	}
	    }else if (type.equalsIgnoreCase(TYPE_BOX)){
        	if (StringUtil.isNotEmpty(styleClass)) {
        		writer.writeAttribute("class", styleClass +_BOX+_HEADER, null);
        	}
	    	if (StringUtil.isNotEmpty(headerStyle)) {
	    		writer.writeAttribute("style", headerStyle, null);	
	    	}	
	    }else if (type.equalsIgnoreCase(TYPE_TAB)){
        	if (StringUtil.isNotEmpty(styleClass)) {
        		writer.writeAttribute("class", styleClass +_TAB+_HEADER, null);
        	}	    	
	    }else{
        	if (StringUtil.isNotEmpty(styleClass)) {
        		writer.writeAttribute("class", styleClass +_HEADER, null);
        	}
	    }
	    
	    if (StringUtil.isNotEmpty(dir)) {
	    	writer.writeAttribute("dir", dir, null);
	    }
	    if (StringUtil.isNotEmpty(lang)) {
	    	writer.writeAttribute("lang", lang, null);
	    }
	    
	    // Get the section header
	    String header;
	    // header is the text shown beside the icon, distinct from the title attribute written on
	    // the outer div.
	    if (sec_comp != null) {
	    	header = sec_comp.getHeader();
	    } else {
	    	header = (String)component.getAttributes().get("header");
	    }
	    
	    // create a div tag for open state of this section.
	    writer.startElement("div", component);
	    writer.writeAttribute("id", id + _OPENED, null);
	    if (StringUtil.isNotEmpty(dir)) {
	    	writer.writeAttribute("dir", dir, null);
	    }
	    if (StringUtil.isNotEmpty(lang)) {
	    	writer.writeAttribute("lang", lang, null);
	    }
	    
	    // When the section is closed the open-state header is hidden, and the closed-state header
	    // below shows instead; the two inline styles are always opposite.
	    if (closed){
	    	 writer.writeAttribute("style", _DISPLAY_NONE, null);
	    }else{
	    	 writer.writeAttribute("style", _DISPLAY_BLOCK, null);
	    }
	    
	    // renderSectionHeader for the open section state
	    renderSectionHeader(context,section, writer, type, header, true,id,styleClass,headerStyle,tabindex,accesskey,onfocus,onblur,disabled,dir,lang);
	    
	    writer.endElement("div");
	    
        // create a div tag for closed state of this section.
	    writer.startElement("div", component);
	    writer.writeAttribute("id", id + _CLOSED, null);
	    
	    if (StringUtil.isNotEmpty(dir)) {
	    	writer.writeAttribute("dir", dir, null);
	    }
	    if (StringUtil.isNotEmpty(lang)) {
	    	writer.writeAttribute("lang", lang, null);
	    }
	    
	    if (closed){
	    	 writer.writeAttribute("style", _DISPLAY_BLOCK, null);
	    }else{
	    	 writer.writeAttribute("style", _DISPLAY_NONE, null);
	    }
	    
	    // renderSectionHeader for the closed section state
	    renderSectionHeader(context,section, writer, type, header, false,id,styleClass,headerStyle,tabindex,accesskey,onfocus,onblur,disabled,dir,lang);
	    
	    writer.endElement("div");
	    
	    // End of the title div
	    writer.endElement("div");
	    
	    // Output the div tag for section contents
	    writer.startElement("div", component);
	    // This body div is left open so the section's children render inside it; encodeEnd writes
	    // its end tag.
	    writer.writeAttribute("id", id + _CONTENTS, null);
	    if (StringUtil.isNotEmpty(styleClass)) {
	    	writer.writeAttribute("class", styleClass + _BODY, null);
	    }
	    if (StringUtil.isNotEmpty(dir)) {
	    	writer.writeAttribute("dir", dir, null);
	    }
	    if (StringUtil.isNotEmpty(lang)) {
	    	writer.writeAttribute("lang", lang, null);
	    }
	    // The body follows the same rule as the open-state header: hidden when closed, shown
	    // otherwise.
	    if (closed){
	    	writer.writeAttribute("style", _DISPLAY_NONE, null);
	    }else{
	    	writer.writeAttribute("style", _DISPLAY_BLOCK, null);
	    }
	}

	/**
	 * Writes one header anchor containing the icon and the header text, then registers an onload
	 * script for it. It is called twice per section with expanded true and false; both calls share
	 * every other argument.
	 */
	private void renderSectionHeader(FacesContext context, UISection component, ResponseWriter writer, String type,
			 String header,boolean expanded, String id,String styleClass,String headerStyle,String tabindex,String accesskey,String onfocus,String onblur,boolean disabled,String dir,String lang) throws IOException {
	    
		// isDefaultType is true for "default" and for any unrecognised type, and false only for
		// box, wide and tab. It decides where headerStyle goes and whether the underline class is
		// used.
		boolean isDefaultType = false;
		
	    if (type.equalsIgnoreCase(TYPE_DEFAULT)){
	    	isDefaultType = true;
	    }else if (type.equalsIgnoreCase(TYPE_BOX)){
	    }else if (type.equalsIgnoreCase(TYPE_WIDE)){
	    }else if (type.equalsIgnoreCase(TYPE_TAB)){
	    }else{
	    	isDefaultType = true;
	    }
	    
	    // Tab sections get blank text before the anchor, written with a count of two.
	    if (type.equalsIgnoreCase(TYPE_TAB)){
		    JSUtil.writeTextBlank(writer,2);	    	
	    }
	    
        writer.startElement("a", component);
        writer.writeAttribute("role", "button", null);

        // For client id "s1" this gives "s1_lk_open" or "s1_lk_close". The same id is passed to
        // the init script below.
        String aid = id + _SECTIONHEADER + (expanded ? _OPENED : _CLOSED);
        writer.writeAttribute("id", aid, null);
        // For default-type sections headerStyle is written here on the anchor, since the title div
        // received it only for wide and box.
        if (isDefaultType && headerStyle != null) {
            writer.writeAttribute("style", headerStyle, null);
        }
        // Only the collapsed-state anchor gets tabindex (0 when none is set) and accesskey; the
        // expanded anchor is written without either.
        if (!expanded) {
            if (StringUtil.isNotEmpty(tabindex)) {
                writer.writeAttribute("tabindex", tabindex, null);
            } else { // provide default tabindex of 0
                writer.writeAttribute("tabindex", "0", null);
            }
            if (StringUtil.isNotEmpty(accesskey)) {
                writer.writeAttribute("accesskey", accesskey, null);
            }
        }
        if (StringUtil.isNotEmpty(onfocus)) {
            writer.writeAttribute("onfocus", onfocus, null);
        }
        if (StringUtil.isNotEmpty(onblur)) {
            writer.writeAttribute("onblur", onblur, null);
        }
        if (StringUtil.isNotEmpty(dir)) {
            writer.writeAttribute("dir", dir, null);
        }
        if (StringUtil.isNotEmpty(lang)) {
            writer.writeAttribute("lang", lang, null);
        }

	    // Render the image before the section title
        if(type.equalsIgnoreCase(TYPE_BOX)){
        	JSUtil.writeTextBlank(writer);
        }

	    // Tab sections wrap the icon and text in a layout span, closed after the header text
	    // below.
	    if (type.equalsIgnoreCase(TYPE_TAB)){
	    	writer.startElement("span", component);
	    	if (StringUtil.isNotEmpty(styleClass)) {
	    	    writer.writeAttribute("class", styleClass +_TAB+_HEADER+_LAYOUT, null);
	    	}
	    	if (headerStyle != null) {
	    	    writer.writeAttribute("style", headerStyle, null);
	    	}
	    }
	    
        writer.startElement("img", component);

        String res;
        // A component-level image overrides the default. The collapsed default also depends on
        // text direction: a right-to-left component gets the RTL icon, while the expanded default
        // has a single variant.
        if (expanded) {
            res = component.getExpandedImage();
            if (res == null) {
                res = SECTION_EXPANDED_IMAGE;
            }
            writer.writeAttribute("alt", getDefaultAlt(expanded), null);
        } else {
            res = component.getCollapsedImage();
            if (res == null) {
                if (DirLangUtil.isRTL(component)) {
                    res = SECTION_COLLAPSED_IMAGE_RTL;
                } else {
                    res = SECTION_COLLAPSED_IMAGE;
                }
            }
            writer.writeAttribute("alt", getDefaultAlt(expanded), null);
        }

        // The image path, whether custom or default, is turned into a URL by HtmlRendererUtil
        // before it is written as a URI attribute.
        res = HtmlRendererUtil.getImageURL(context, res);
        writer.writeURIAttribute("src", res, null);
        writer.writeAttribute("border", "0", null);
        writer.endElement("img");
        JSUtil.writeTextBlank(writer);

	    // Render the title of this section after the image.
	    writer.startElement("span", component);
	    // The underline class, for example "sec-header-underline", is written only for default or
	    // unknown types.
	    if (isDefaultType && StringUtil.isNotEmpty(styleClass)) {
	    	writer.writeAttribute("class", styleClass +_HEADER+_UNDERLINE, null);  
        }
	    if (header != null) {
	    	writer.writeText(header, null);
	    }
	    writer.endElement("span");

	    // For tabs this closes the layout span and adds a div of blank text with class
	    // "sec-tab-header-layout-underline" inside the anchor.
	    if (type.equalsIgnoreCase(TYPE_TAB)){
        	writer.endElement("span"); // end of layout style class

        	// Render for space after the section title.
	        writer.startElement("div", component);
	        if (StringUtil.isNotEmpty(styleClass)) {
	        	writer.writeAttribute("class", styleClass +_TAB+_HEADER+_LAYOUT+_UNDERLINE, null);
	        }
	        if (headerStyle != null) {
	        	writer.writeAttribute("style", headerStyle, null);
	        }
	        JSUtil.writeTextBlank(writer);
	        writer.endElement("div");
        }

        writer.endElement("a");
		
		// don't add script if the section is disabled
		if(!disabled) {
			// call javascript to add initSection function call event to Section element
		    StringBuilder buff = new StringBuilder();
		    JavaScriptUtil.appendInitSectionScript(context, buff, aid, id, !expanded);
	        JavaScriptUtil.addScriptOnLoad(buff.toString());
		}

	}
	
	/**
	 * Alt text for the icon comes from the localized resource keys "SectionRenderer.expanded" and
	 * "SectionRenderer.collapsed".
	 */
	public static String getDefaultAlt(boolean expanded) {
		if(expanded) {
			return ResourceHandler.getString("SectionRenderer.expanded");
		} else {
			return ResourceHandler.getString("SectionRenderer.collapsed");			
		}
	}



	/**
	 * Runs after the children, and its not-rendered check matches encodeBegin's so that nothing is
	 * closed when nothing was opened.
	 */
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
	    if (!component.isRendered()) {
	    	return;
	    }
	    
	    ResponseWriter writer = context.getResponseWriter();
        // The first end tag closes the body div and the second closes the outer section div, the
        // two elements encodeBegin left open.
        writer.endElement("div");
        writer.endElement("div");
	}

}
