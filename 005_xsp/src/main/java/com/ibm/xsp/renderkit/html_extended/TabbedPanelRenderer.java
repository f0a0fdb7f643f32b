package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UIEventHandler;
import com.ibm.xsp.component.UITabPanel;
import com.ibm.xsp.component.UITabbedPanel;
import com.ibm.xsp.component.xp.XspTabPanel;
import com.ibm.xsp.component.xp.XspTabbedPanel;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.renderkit.html_basic.HtmlRendererUtil;
import com.ibm.xsp.util.AjaxUtilEx;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.HtmlUtil;
import com.ibm.xsp.util.JSUtil;
import com.ibm.xsp.util.JavaScriptUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Tabbed panel renderer.
 * 
 * The tabbed panel renderer implements two rendering methods that wrap the 
 * content with required HTML elements and the children rendering.
 * 
 */
public class TabbedPanelRenderer extends HtmlBasicRenderer {
	
	/**
	 * Queues a tab change when the hidden field holds the client id of a UITabPanel child. Only
	 * the first matching child fires; no event is queued on a null value or no match. The cast to
	 * UITabbedPanel assumes this renderer is only attached to tabbed panels.
	 */
	public void decode(FacesContext context, UIComponent component) {
		super.decode(context, component);
		// Look for a value in the hidden field
		String value = FacesUtil.getHiddenFieldValue(context);
		if(value!=null) {
			for(UIComponent kid: TypedUtil.getChildren(component)) {
				// Is this child the newly selected tab?
				if((kid instanceof UITabPanel) && value.equals(kid.getClientId(context))) {
					UITabbedPanel tab = (UITabbedPanel)component;
                    // The event carries the tab's component id, not the client id that was matched
                    // against the hidden field.
                    UITabbedPanel.TabChangeEvent e = new UITabbedPanel.TabChangeEvent(tab, ((UITabPanel)kid).getId());
					component.queueEvent(e);
                    break;
				}
			}
		}
	}

    /**
     * Returning true makes this renderer responsible for every child, so encodeChildren must
     * render both the tab labels and the panel bodies.
     */
    public boolean getRendersChildren() {
        return true;
    }

    public void encodeBegin(FacesContext context, UIComponent component)
            throws IOException {
        if (context == null || component == null)
            throw new NullPointerException();
        
        ResponseWriter w = context.getResponseWriter();
        if (w == null)
            throw new NullPointerException();

        if (!component.isRendered())
            return;

        XspTabbedPanel tab = null;
        if (component instanceof XspTabbedPanel) {
            tab = (XspTabbedPanel) component;
        }

        String clientId = component.getClientId(context);
        
        //each tab panel has an outerStyleClass, containerStyleClass and a
        //selectedTabStyleClass
        
        String outerClass;
        String containerClass;
        if (tab != null) {
            outerClass = tab.getOuterStyleClass();
            containerClass = tab.getContainerStyleClass();
        } else {
            outerClass = (String) component.getAttributes().get(
                    "outerStyleClass");
            containerClass = (String) component.getAttributes().get(
                    "containerStyleClass");
        }

        int attrEnd = -1;
        List<Attr> attrs = null;
        // Encode the advanced component HTML attributes
        if (component instanceof FacesAttrsObject) {
            FacesAttrsObject attrsHolder = (FacesAttrsObject) component;
            attrs = attrsHolder.getAttrs();
            // Check if there are some rendered attributes
            attrEnd = AttrsUtil.getFirstRenderedAttrIndex(attrs);
        }

        if (StringUtil.isNotEmpty(clientId) ||
            StringUtil.isNotEmpty(outerClass) ||
            -1 != attrEnd) {
                // The "outer" flag is stored here so encodeChildren closes this div; without it
                // the wrapper div would be left open.
                HtmlUtil.storeEncodeParameter(context, component, "outer", Boolean.TRUE);
                w.startElement("div", component);
                // The outer div is written when there is a client id, an outer class or a rendered
                // attr. Any one of these is enough, and the id is written even if only the class
                // triggered the div.
                w.writeAttribute("id", clientId, "id");
                if (StringUtil.isNotEmpty(outerClass)) {
                    writeAttribute(w, "class", outerClass, "outerStyleClass");
                }

                // Write remaining attributes if need be
                if (-1 != attrEnd) {
                    AttrsUtil.encodeAttrs(context, w, attrs, attrEnd);
                }
        }

        if (StringUtil.isNotEmpty(containerClass)) {
            // Add a container div
            HtmlUtil.storeEncodeParameter(context, component, "container", Boolean.TRUE);
            w.startElement("div", component);
            writeAttribute(w, "class", containerClass, "containerStyleClass");
        }

        // Open the tabbed panel
        w.startElement("ul", component);
        // Add the HTML attributes
        encodeHtmlAttributes(w, component, true);
        
        // ARIA role, defaulting to tablist
        if (component instanceof XspTabbedPanel) {
            // An empty role falls back to "tablist". Components that are not XspTabbedPanel get no
            // role at all.
            String role = ((XspTabbedPanel)component).getRole();
            if (StringUtil.isNotEmpty(role)) {
                writeAttribute(w, "role", role, null);
            } else {
                writeAttribute(w, "role", "tablist", null); 
            }
        }
    }

    public void encodeChildren(FacesContext context, UIComponent component)
            throws IOException {
        if (context == null || component == null)
            throw new NullPointerException();

        ResponseWriter w = context.getResponseWriter();
        if (w == null)
            throw new NullPointerException();

        if (!component.isRendered())
            return;

        // Unlike encodeBegin, this casts without checking, so a non-XspTabbedPanel component fails
        // here with ClassCastException.
        XspTabbedPanel tab = (XspTabbedPanel) component;
        XspTabPanel selectedTab = tab.getSelectedTabPanel();
        String contentClass = null;
        if (selectedTab != null) {
            contentClass = selectedTab.getContentStyleClass();
        }
        // Encode the tab labels first
        for (Object obj : component.getChildren()) {
            if (obj instanceof UITabPanel) {
                UITabPanel uitab = (UITabPanel) obj;
                boolean selected = (selectedTab == uitab);
                encodeTab(context, uitab, selected);
            }
        }
        // Close the tabbed panel
        w.endElement("ul");
        Boolean bool = (Boolean) HtmlUtil.readEncodeParameter(context, component, "container");
        if(null != bool) {
            w.endElement("div");
        }
        JSUtil.writeTextln(w);
        encodeSeparator(component, w);
        
        // The content wrapper takes the selected tab's contentStyleClass. It is skipped when no
        // tab is selected or the class is empty.
        if (StringUtil.isNotEmpty(contentClass)) {
            // Add a container div
            w.startElement("div", component);
            writeAttribute(w, "class", contentClass, "contentStyleClass");
        }

        boolean partialRefresh = tab.isPartialRefresh();
        String refreshId = (partialRefresh) ? tab.getRefreshId() : null;
        boolean partialExec = tab.isPartialExecute();
        
        // Collects the onclick scripts for every rendered tab, not only the selected one. They are
        // emitted once as a single onload script.
        StringBuilder buf = new StringBuilder();
        // Now, encode the body of the tabbed panels
        for (Object obj : component.getChildren()) {
            // First those that are UITabPanels
            if (obj instanceof UITabPanel) {
                UITabPanel uitab = (UITabPanel) obj;
                if(!uitab.isRendered())
                    continue;
                boolean selected = (selectedTab == uitab);
                
                if (selected) {
                    // Wrap the selected panel in an ARIA tabpanel div
                    XspTabPanel uTab = (XspTabPanel)uitab;
                    String style = uTab.getStyle();
                    String styleClass = uTab.getStyleClass();
                    String role = uTab.getRole();
                    w.startElement("div", component);
                    //Write the id
                    String id = StringUtil.format("{0}_tabpanel", uTab.getClientId(context));
                    w.writeAttribute("id", id, null);
                    //Write style
                    writeAttribute(w, "style", style, null);
                    //Write styleClass
                    writeAttribute(w, "class", styleClass, null);
                    //Write the extra attributes
                    AttrsUtil.encodeAttrs(context, w, uTab);
                    //Write role
                    if (StringUtil.isNotEmpty(role)) {
                        writeAttribute(w, "role", role, null);
                    } else {
                        writeAttribute(w, "role", "tabpanel", null);
                    }
                    //aria-labelledby attribute
                    String uTabId = (String)HtmlUtil.readEncodeParameter(context, uTab, "tabId");
                    writeAttribute(w, "aria-labelledby", uTabId, null);
                }
                
                // The selected tab renders all its children; the other tabs
                // only render their event handlers.
                for( Object o : TypedUtil.getChildren(uitab) ) {
                	UIComponent kid = (UIComponent)o;
                	// this is for the selected tab
                	if(selected) {
                		// Render normally
                		FacesUtil.renderComponent(context,kid);
                	}
                	// this is for non-selected tabs
                	else {
                		// For event handlers
                		if(kid instanceof UIEventHandler) {
                			FacesUtil.renderComponent(context,kid);
                		}
                	}
                }
                if (selected) {
                    // Close the tabpanel div
                    w.endElement("div");
                }
                
                if (uitab.isRendered()) {
                    encodeTabOnClick(context, buf, tab, uitab, partialRefresh, refreshId, partialExec);
                }
                continue;
            }
            
            // Children that are not tab panels are rendered in place among the bodies, inside the
            // content div when there is one.
            FacesUtil.renderComponent(context, (UIComponent) obj);
        }
        
        if (StringUtil.isNotEmpty(contentClass)) {
            // Close the content div
            w.endElement("div");
        }
        
        // Closes the outer div opened in encodeBegin. It must come after the content div so the
        // nesting stays balanced.
        Boolean outerDiv = (Boolean) HtmlUtil.readEncodeParameter(context, component, "outer");
        if(outerDiv != null) {
            w.endElement("div");
        }
        
        // Write out the onclick handlers.
        if (buf.length() > 0) {
            // Write out the initialization script
            JavaScriptUtil.addScriptOnLoad(buf.toString());
        }
    }

    private void encodeSeparator(UIComponent component, ResponseWriter w) throws IOException {
        // Get the separator style class
        String separatorClass = (String) component.getAttributes().get("separatorStyleClass");
        if(StringUtil.isNotEmpty(separatorClass)) {
            // Now write out the separator text
            w.startElement("div", component);
            writeAttribute(w, "class", separatorClass, "separatorStyleClass");
            // Write out the empty text
            w.writeComment("");
            w.endElement("div");
        }
    }

    private void encodeTab(FacesContext context, UITabPanel component,
            boolean selected) throws IOException {
        if (context == null || component == null)
            throw new NullPointerException();

        ResponseWriter w = context.getResponseWriter();
        if (w == null)
            throw new NullPointerException();

        if (!component.isRendered())
            return;

        XspTabPanel tab = null;
        if (component instanceof XspTabPanel) {
            tab = (XspTabPanel) component;
        }

        String href = null;
        String selectedTabClass = null;
        String unselectedTabClass = null;
        String startTabClass = null;
        String middleTabClass = null;
        String endTabClass = null;

        if (tab != null) {
            href = tab.getHref();
            selectedTabClass = tab.getSelectedTabStyleClass();
            unselectedTabClass = tab.getUnselectedTabStyleClass();
            startTabClass = tab.getStartTabStyleClass();
            middleTabClass = tab.getMiddleTabStyleClass();
            endTabClass = tab.getEndTabStyleClass();
        } else {
            href = (String) component.getAttributes().get("href");
            selectedTabClass = (String) component.getAttributes().get(
                    "selectedTabStyleClass");
            unselectedTabClass = (String) component.getAttributes().get(
                    "unselectedTabStyleClass");
            startTabClass = (String) component.getAttributes().get(
                    "startTabStyleClass");
            middleTabClass = (String) component.getAttributes().get(
                    "middleTabStyleClass");
            endTabClass = (String) component.getAttributes().get(
                    "endTabStyleClass");
        }

        //Get the clientId
        String clientId = component.getClientId(context);
        
        // Open the list element
        w.startElement("li", component);
        // Make sure that ID is always rendered (for onClick code)
        writeAttribute(w, "id", clientId, "id");
        //Update the HTML Parameter with the ClientId
        HtmlUtil.storeEncodeParameter(context, tab, "tabId", clientId);
        // Also render the other attributes
        encodeHtmlAttributes(w, component, false);
        
        // ARIA role of the list item
        writeAttribute(w, "role", "presentation", null);
        
        // Create the tab
        String styleClass = selected ? selectedTabClass : unselectedTabClass;
        
        // Uses tab without a null check, so a UITabPanel that is not an XspTabPanel throws here.
        // Only one position class is added, in start, middle, end order.
        if (tab.isStartTab()) { 
            styleClass = concatStyleClass(styleClass, startTabClass);
        } else if (tab.isMiddleTab()) {
            styleClass = concatStyleClass(styleClass, middleTabClass);
        } else if (tab.isEndTab()) {
            styleClass = concatStyleClass(styleClass, endTabClass);
        }
        writeAttribute(w, "class", styleClass, null);
        
        String label = component.getLabel();
        // Start an <a> element
        w.startElement("a", component);
        
        // ARIA attributes of the tab link
        writeAttribute(w, "role", "tab", null);
        // aria-controls is written only for the selected tab, because only that panel's body div
        // exists in the output.
        if (selected) {
            String id = StringUtil.format("{0}_tabpanel", tab.getClientId(context));
            w.writeAttribute("aria-controls", id, null);
        }
        w.writeAttribute("aria-selected", Boolean.toString(selected), null);
        
        if (StringUtil.isNotEmpty(href)) {
            RenderUtil.writeLinkAttribute(context, w, href);
        } else {
            // With no href, "#" keeps the anchor a focusable link; clicks are handled by the
            // attached onclick script.
            writeAttribute(w, "href", "#", null);
        }
        String image = component.getImage();
        if (StringUtil.isNotEmpty(image)) {
            String imageURL = HtmlRendererUtil.getImageURL(context, image);
            w.startElement("img", component);
            writeAttribute(w, "src", imageURL, "image");
            String iconAlt = component.getImageAlt();
            // A missing alt becomes an empty alt, so the image is treated as decorative.
            if (null == iconAlt) {
                iconAlt = "";
            }
            w.writeAttribute("alt", iconAlt, null);
            w.endElement("img");
            
            //Write out spaces between the image and the label text
            JSUtil.writeTextBlank(w);
        }
        
        if (StringUtil.isNotEmpty(label)) {
            // Write out the label as the <a> body
            w.writeText(label, "label");
        }

        // Close the link and the list
        w.endElement("a");
        w.endElement("li");

    }
    
    /**
     * Joins two class lists with one space, dropping whichever side is empty. For example,
     * "tabSel" and "tabStart" give "tabSel tabStart".
     */
    private String concatStyleClass(String cssList, String cssToAdd) {
        if (StringUtil.isEmpty(cssToAdd)) {
            return cssList;
        }
        if (StringUtil.isEmpty(cssList)) {
            return cssToAdd;
        }
        return cssList + ' ' + cssToAdd;
    }
    
    private void encodeTabOnClick(FacesContext context, StringBuilder buf, UITabbedPanel tab, UITabPanel tabpanel, boolean partialRefresh, String refreshId, boolean partialExec) {
        // the onclick event is not used if the tab has a href
        if(StringUtil.isNotEmpty(tabpanel.getHref())) {
            return;
        }
        // If there are any event handlers managing the onclick events then default behavior is disabled
        for(Object o : tabpanel.getChildren()) {
            // A user onclick event handler replaces the default tab switch entirely.
            if(o instanceof UIEventHandler) {
                UIEventHandler handler = (UIEventHandler)o;
                if("onclick".equals(handler.getEvent())) {
                    return; // onclick event already handled
                }
            }
        }
        // Get the sub-tree request id to execute and refresh
        FacesContextEx fce = (FacesContextEx) context;
        UIComponent subTreeComp = fce.getSubTreeComponent();

        // Register the onclick action
        String rid = null;
        // Execute this given tab only
        if(partialExec) {
            // Partial execution targets the whole tabbed panel. Otherwise a sub-tree request
            // forces partial execution limited to that sub-tree.
            rid = tab.getClientId(context);
        } else if(subTreeComp!=null) {
            partialExec = true; // partial execution on the sub-tree
            rid = subTreeComp.getClientId(context);
        }
        // Refresh the tabbed panel only
        if(partialRefresh) {
            UIComponent refresh = tab;
            if(StringUtil.isNotEmpty(refreshId)) {
                // A refreshId that does not resolve to a component fails rendering with an
                // exception instead of silently refreshing the panel.
                refresh = FacesUtil.getComponentFor(tab, refreshId);
                if(refresh==null) {
                    throw new FacesExceptionEx(null, ResourceHandler.getString("TabbedPanelRenderer.Unknowncomponent0"), new Object[]{refreshId});
                }
            }
            refreshId = AjaxUtilEx.getRefreshId(context, refresh);
        } else if(subTreeComp!=null) {
            // Inside a sub-tree request, the refresh is also limited to that sub-tree when no
            // partial refresh was asked for.
            partialRefresh = true; // refresh the sub-tree
            refreshId = subTreeComp.getClientId(context);
        }
        
        // The event is never immediate
        boolean immediate = false;

        // immediate is always false here, so the mode argument is always 2.
        if (partialRefresh) {
            JavaScriptUtil.appendAttachPartialRefreshEvent(buf,
                    tabpanel.getClientId(context), null, rid,
                    "onclick", null, 
                    (immediate ? 0 : 2), 
                    refreshId, null, null, null);
        } else {
            JavaScriptUtil.appendAttachEvent(buf,
                    tabpanel.getClientId(context), null, rid,
                    "onclick", null, true, 
                    (immediate ? 0 : 2));
        }
    }
}
