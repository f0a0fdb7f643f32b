/*
 * Renders a pager component as a navigation div whose child controls become spans:
 * first/previous/next/last links, a window of numbered page links, status text and separators. It
 * also turns a later submit back into a pager event. encodeChildren works out a window of page
 * indexes from the pager state, where start is included, end is excluded and both are 0-based, and
 * hands each child control to an encode method chosen by its type string. Each clickable link gets
 * an id made of the pager client id, "__" and a suffix, and setupSubmitOnClick registers an onload
 * script that submits the page either fully or as a partial refresh. On the next request decode
 * checks the hidden-field value against the pager id, parses the text after its last underscore,
 * and queues a PagerEvent.
 */
package com.ibm.xsp.renderkit.html_extended;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.UIPager;
import com.ibm.xsp.component.xp.XspPager;
import com.ibm.xsp.component.xp.XspPagerControl;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.event.PagerEvent;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.renderkit.html_basic.AttrsUtil;
import com.ibm.xsp.util.AjaxUtilEx;
import com.ibm.xsp.util.DirLangUtil;
import com.ibm.xsp.util.FacesUtil;
import com.ibm.xsp.util.JavaScriptUtil;
import com.ibm.xsp.util.ResourceUtil;
import com.ibm.xsp.util.TypedUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

/**
 * Paired encode and decode logic for the pager; it keeps no per-instance state, so everything it
 * needs is read from the component, the pager state or the request.
 */
public class XPagerRenderer extends Renderer {
	/**
	 * Name of the request-scope variable that encodeGroup sets to the 1-based page number while it
	 * renders each page link.
	 */
	private static final String VAR_PAGE = "page"; //$NON-NLS-1$

	@Override
    public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
		// Both arguments are required; a null in either one is reported as an IOException before
		// anything is written.
		if(context == null || component == null) {
			throw new IOException();
		}

		List<?> listControls = component.getChildren();
		// A pager with no child controls writes nothing at all, not even its wrapping div.
		if(listControls.isEmpty()) {
			return;
		}
		
	    XspPager pager = (XspPager)component;
	    // The pager state supplies the current page, the rows per page, the last page and whether
	    // more rows may exist; without a data iterator it is null and rendering stops with an
	    // exception.
	    UIPager.PagerState st = ((UIPager)component).createPagerState();
	    if(st == null) {
	    	throw new FacesExceptionEx(ResourceHandler.getString("PagerRenderer.Pagerisnotassociatedwithanydataco")); //$NON-NLS-1$
	    }
	    
	    ResponseWriter writer = context.getResponseWriter();
	    String pagerId = component.getClientId(context);
	    int pageCount = st.getPageCount();
	    // The window is computed once and shared by every control, so the group links, the enabled
	    // state of first/previous/next/last and the status text all agree; for example, with 20
	    // pages, 10 rows, first row 40 and pageCount 5, the window is start 2 and end 7.
	    int start = getStart(st, pageCount); 
	    int end = getEnd(st, pageCount, start); 
	    
    	// Begin the pager div
    	encodeChildrenBegin(context, writer, pager, pagerId);
    	
    	// Iterate over the pager controls
	    boolean RTL = false;
	    Iterator<?> it = listControls.iterator();
	    while(it.hasNext()) {
	    	Object obj = it.next();
	    	// Children that are not pager controls are skipped and render nothing.
	    	if(obj instanceof XspPagerControl) {
	    		XspPagerControl control = (XspPagerControl)obj;
	    		String type = control.getType();
	    		if(StringUtil.isNotEmpty(type)) {
	    			// Because && binds tighter than ||, first, next and previous always take this
	    			// branch, while last takes it only when the pager always calculates the last
	    			// page.
	    			if(isFirst(type) || isNext(type) || isPrevious(type) || isLast(type) && pager.isAlwaysCalculateLast()) {
	    				encodeAction(context, pager, st, writer, control, type, start, end, RTL);
	    				continue;
	    			}
	    			// When the last page is not calculated, the last control is rendered only once
	    			// the state reports no more rows; until then an ellipsis stands in its place,
	    			// since the true last page is not yet known.
	    			if(isLast(type) && (! pager.isAlwaysCalculateLast())) {
	    				if(! st.hasMoreRows()) {
	    					encodeAction(context, pager, st, writer, control, type, start, end, RTL);
	    				}else {
	    		    		writer.writeText(getMayBeMorePages(), null);
	    				}
	    				continue;
	    			}
	    			if(type.equalsIgnoreCase("group")) { //$NON-NLS-1$
	    				encodeGroup(context, pager, st, writer, control, start, end);
	    				continue;
	    			}
	    			if(type.equalsIgnoreCase("status")) { //$NON-NLS-1$
	    				encodeStatus(context, st, writer, pager, control, start, end);
	    				continue;
	    			}
	    			if(isSeparator(type)) {
	    				encodeSeparator(context, writer, control, type);
	    				continue;
	    			}
	    			if(type.equalsIgnoreCase("goto")) { //$NON-NLS-1$
	    				encodeGoto();
	    				continue;
	    			}
	    		}
	    		
	    		// Error
	            String msg = StringUtil.format(ResourceHandler.getString("PagerRenderer.Unknowncontroltype0"), new Object[]{type});
	    		// A control with an empty type or a type not matched above stops rendering with a
	    		// localized error that names the type.
	    		throw new FacesExceptionEx(msg);
	    	}
	    }
	    
		// End the pager div
	    encodeChildrenEnd(writer, pager);
    }
		
	/**
	 * Returning true makes JSF call encodeChildren for this component instead of rendering each
	 * child itself, which is why the child controls never render on their own.
	 */
	@Override
    public boolean getRendersChildren() {
	    return true;
    }

	// JSF decode 
	// queues a pager event for the clicked control
	@Override
    public void decode(FacesContext context, UIComponent component) {
		// Only a submit whose hidden-field value names this pager queues an event; other submits
		// leave the pager untouched.
		super.decode(context, component);
		if(decodeCausedSubmit(context, component)) {
			PagerEvent pagerEvent = new PagerEvent(component);
    		String hiddenValue = FacesUtil.getHiddenFieldValue(context);
			// An empty hidden value queues nothing, even though the event object already exists.
			if(StringUtil.isNotEmpty(hiddenValue)) {
	    		// Get the string after the last "_"
	    		int pos = hiddenValue.lastIndexOf('_');
	    		// A value with no underscore at all is ignored, so no event is queued.
	    		if(pos<=-1) {
	    			return;
	    		}
	    		// Ids built in encodeAction end in the control type (pagerId__next), and those
	    		// passed for group pages end in the 0-based page index (pagerId__lnk__3), so the
	    		// tail is either a type name or a number; the "arrow" and "image" variants of each
	    		// type map to the same action.
	    		hiddenValue = hiddenValue.substring(pos+1);
	    		// Setup the pager event, depending on the parameters
	    		// (1 first, 2 previous, 3 next, 4 last, 5 to page)
				if(isFirst(hiddenValue)) {
    				pagerEvent.setAction(1);
    			}else
				if(isLast(hiddenValue)) {
    				pagerEvent.setAction(4);
    			}else
				if(isNext(hiddenValue)) {
    				pagerEvent.setAction(3);
				}else
				if(isPrevious(hiddenValue)) {
    				pagerEvent.setAction(2);
				}else{
	    			// Test if we can see an index
					try{
						// For a group link the parsed number is the 0-based loop index, so a tail
						// of "3" asks for the fourth page.
						int value = Integer.parseInt(hiddenValue);
	    				pagerEvent.setAction(5);
						pagerEvent.setPage(value);
					}catch(NumberFormatException ex) {
						// Text that is neither a known type nor an integer is dropped and no event
						// is queued.
						return; // Ignore unknown action
					}
				}
			}
			((UIPager)component).queueEvent(pagerEvent);
		}
	}
	
	// -----------------------------------------------------------------------------
	private void encodeChildrenBegin(FacesContext context, ResponseWriter writer, XspPager pager, String pagerId) throws IOException {
	    // The optional outer div carries only the class and the pager's dir, lang and title; the
	    // id, style and extra attributes go on the inner div.
	    String outerStyleClass = pager.getOuterStyleClass();
		if(StringUtil.isNotEmpty(outerStyleClass)) {
			encodeStartDiv(context, writer, outerStyleClass, null, null, 
					pager.getDir(),pager.getLang(),pager.getTitle(),
					null,
					null );
		}
	    
	    /* Add the panel position suffix to the default pager class */
	    String styleClass = pager.getStyleClass();
	    // Only the exact default class, compared ignoring case, gets a side suffix; a custom class
	    // is used as it is.
	    if(StringUtil.isNotEmpty(styleClass) && "xspPager".compareToIgnoreCase(styleClass) == 0) {
	    	String panelPosition = pager.getPanelPosition();
	    	// && binds tighter than ||, so the suffix is "Left" when the panel position is "left",
	    	// or when no position is set and the pager is right-to-left; otherwise it is "Right",
	    	// so a default LTR pager renders "xspPagerRight".
	    	if(StringUtil.isNotEmpty(panelPosition) && "left".compareToIgnoreCase(panelPosition) == 0 
	    			|| StringUtil.isEmpty(panelPosition) && DirLangUtil.isRTL(pager)) {
	    		styleClass = styleClass + "Left";
	    	}else {
	    		styleClass = styleClass + "Right";
	    	}
	    }
	    // And there will be a div to hold most of it
  	  	encodeStartDiv(context, writer, styleClass, pager.getStyle(), pagerId, 
  			  			pager.getDir(),pager.getLang(),pager.getTitle(),
  			  			null,
  			  			pager.getAttrs() );

  	  	// These attributes are written right after the inner div starts, before any child content,
  	  	// because the writer can only add attributes to an element that is still open.
  	  	String role = pager.getRole();
        if(StringUtil.isNotEmpty(role)) {
            writer.writeAttribute("role", role, null);
        }else {
            // Without an explicit role the pager is marked as a navigation landmark.
            writer.writeAttribute("role", "navigation", null);
        }

        String ariaLabel = pager.getAriaLabel();
        if(StringUtil.isNotEmpty(ariaLabel)) {
            writer.writeAttribute("aria-label", ariaLabel, null);
        }
  	}	
	/**
	 * This must close the same number of divs that encodeChildrenBegin opened, so it tests the
	 * same outer style class to decide whether a second div is open.
	 */
	private void encodeChildrenEnd(ResponseWriter writer, XspPager pager) throws IOException {
        String outerStyleClass = pager.getOuterStyleClass();
		if(StringUtil.isNotEmpty(outerStyleClass)) {
		    encodeEndDiv(writer);
		}
        encodeEndDiv(writer);
	}
	
	@SuppressWarnings("unused")
    private void encodeAction(FacesContext context, XspPager pager, UIPager.PagerState st, ResponseWriter writer, XspPagerControl control, String type, 
    		int start, int end, boolean RTL) throws IOException {
	    // The span id is pagerId__type; decode reads the type back from the tail of this id.
	    String clientId = pager.getClientId(context);
    	String controlId = clientId+"__"+type; //$NON-NLS-1$
	    String img;
		String alt = null;
	    String altText;
	    String defaultAlt = null;
	    String defaultText = null;
	    String defaultImageId = null;

	    // Setup control properties
		String styleClass = control.getStyleClass();
		boolean renderLink = true;
		if(isFirst(type)) {
			// The enabled state compares the current page with the visible window, not with page
			// 0; with start 2 and current page 2, first and previous render as plain text or
			// disabled images.
			renderLink = (st.getCurrentPage()>start);
			defaultAlt = ResourceHandler.getString("PagerRenderer.Gotofirstpage"); //$NON-NLS-1$
			altText = alt = defaultAlt;
			String defaultValue = ResourceHandler.getString("PagerRenderer.First"); //$NON-NLS-1$
			String defaultArrowValue = "";	//$NON-NLS-1$
			String resourceImage = ""; //$NON-NLS-1$
			String resourceImageDisabled = ""; //$NON-NLS-1$
			if(!RTL) {
				defaultArrowValue = ResourceHandler.getString("PagerRenderer.FirstArrow"); //$NON-NLS-1$
				resourceImage = "/.ibmxspres/global/theme/common/images/PagerArrowhead2-L.png"; //$NON-NLS-1$
				resourceImageDisabled = "/.ibmxspres/global/theme/common/images/PagerArrowhead2-L_d.png"; //$NON-NLS-1$
			}else {
				defaultArrowValue = ResourceHandler.getString("PagerRenderer.FirstArrow.bidi"); //$NON-NLS-1$
				resourceImage = "/.ibmxspres/global/theme/common/images/PagerArrowhead2.png"; //$NON-NLS-1$
				resourceImageDisabled = "/.ibmxspres/global/theme/common/images/PagerArrowhead2_d.png"; //$NON-NLS-1$
			}
			if(isText(type)) {
				defaultText = defaultValue;
			}else
			if(isArrow(type)) {
				defaultText = defaultArrowValue;
			}else
			if(isImage(type)) {
				// A disabled control uses the "_d" image so that it looks inactive, while an
				// enabled one uses the normal image.
				if(renderLink) {
					defaultImageId = resourceImage;
				}else {
					defaultImageId = resourceImageDisabled;
				}
			}
		}else
		if(isPrevious(type)) {
			renderLink = (st.getCurrentPage()>start);
			defaultAlt = ResourceHandler.getString("PagerRenderer.Gotopreviouspage"); //$NON-NLS-1$
			altText = alt = defaultAlt;
			String defaultValue = ResourceHandler.getString("PagerRenderer.Previous"); //$NON-NLS-1$
			String defaultArrowValue = "";	//$NON-NLS-1$
			String resourceImage = ""; //$NON-NLS-1$
			String resourceImageDisabled = ""; //$NON-NLS-1$
			if(!RTL) {
				defaultArrowValue = ResourceHandler.getString("PagerRenderer.PreviousArrow"); //$NON-NLS-1$
				resourceImage = "/.ibmxspres/global/theme/common/images/PagerArrowhead-L.png"; //$NON-NLS-1$
				resourceImageDisabled = "/.ibmxspres/global/theme/common/images/PagerArrowhead-L_d.png"; //$NON-NLS-1$
			}else {
				defaultArrowValue = ResourceHandler.getString("PagerRenderer.PreviousArrow.bidi"); //$NON-NLS-1$
				resourceImage = "/.ibmxspres/global/theme/common/images/PagerArrowhead.png"; //$NON-NLS-1$
				resourceImageDisabled = "/.ibmxspres/global/theme/common/images/PagerArrowhead_d.png"; //$NON-NLS-1$
			}
			if(isText(type)) {
				defaultText = defaultValue;
			}else
			if(isArrow(type)) {
				defaultText = defaultArrowValue;
			}else
			if(isImage(type)) {
				if(renderLink) {
					defaultImageId = resourceImage;
				}else {
					defaultImageId = resourceImageDisabled;
				}
			}
		}else
		if(isNext(type)) {
			// Next and last are enabled only before the final page of the window; with end 7,
			// current page 6 disables them.
			renderLink = (st.getCurrentPage()<end-1);
			defaultAlt = ResourceHandler.getString("PagerRenderer.Gotonextpage"); //$NON-NLS-1$
			altText = alt = defaultAlt;
			String defaultValue = ResourceHandler.getString("PagerRenderer.Next"); //$NON-NLS-1$
			String defaultArrowValue = "";	//$NON-NLS-1$
			String resourceImage = ""; //$NON-NLS-1$
			String resourceImageDisabled = ""; //$NON-NLS-1$
			if(!RTL) {
				defaultArrowValue = ResourceHandler.getString("PagerRenderer.NextArrow"); //$NON-NLS-1$
				resourceImage = "/.ibmxspres/global/theme/common/images/PagerArrowhead.png"; //$NON-NLS-1$
				resourceImageDisabled = "/.ibmxspres/global/theme/common/images/PagerArrowhead_d.png"; //$NON-NLS-1$
			}else {
				defaultArrowValue = ResourceHandler.getString("PagerRenderer.NextArrow.bidi"); //$NON-NLS-1$
				resourceImage = "/.ibmxspres/global/theme/common/images/PagerArrowhead-L.png"; //$NON-NLS-1$
				resourceImageDisabled = "/.ibmxspres/global/theme/common/images/PagerArrowhead-L_d.png"; //$NON-NLS-1$
			}
			if(isText(type)) {
				defaultText = defaultValue;
			}else
			if(isArrow(type)) {
				defaultText = defaultArrowValue;
			}else
			if(isImage(type)) {
				if(renderLink) {
					defaultImageId = resourceImage;
				}else {
					defaultImageId = resourceImageDisabled;
				}
			}
		}else
		if(isLast(type)) {
			renderLink = (st.getCurrentPage()<end-1);
			defaultAlt = ResourceHandler.getString("PagerRenderer.Gotolastpage"); //$NON-NLS-1$
			altText = alt = defaultAlt;
			String defaultValue = ResourceHandler.getString("PagerRenderer.Last"); //$NON-NLS-1$
			String defaultArrowValue = "";	//$NON-NLS-1$
			String resourceImage = ""; //$NON-NLS-1$
			String resourceImageDisabled = ""; //$NON-NLS-1$
			if(!RTL) {
				defaultArrowValue = ResourceHandler.getString("PagerRenderer.LastArrow"); //$NON-NLS-1$
				resourceImage = "/.ibmxspres/global/theme/common/images/PagerArrowhead2.png"; //$NON-NLS-1$
				resourceImageDisabled = "/.ibmxspres/global/theme/common/images/PagerArrowhead2_d.png"; //$NON-NLS-1$
			}else {
				defaultArrowValue = ResourceHandler.getString("PagerRenderer.LastArrow.bidi"); //$NON-NLS-1$
				resourceImage = "/.ibmxspres/global/theme/common/images/PagerArrowhead2-L.png"; //$NON-NLS-1$
				resourceImageDisabled = "/.ibmxspres/global/theme/common/images/PagerArrowhead2-L_d.png"; //$NON-NLS-1$
			}
			if(isText(type)) {
				defaultText = defaultValue;
			}else
			if(isArrow(type)) {
				defaultText = defaultArrowValue;
			}else
			if(isImage(type)) {
				if(renderLink) {
					defaultImageId = resourceImage;
				}else {
					defaultImageId = resourceImageDisabled;
				}
			}
		}
		
		// Values set on the control override the defaults: a custom image or value replaces the
		// built-in one, and a custom alt replaces the localized tooltip.
		String val = (String)control.getValue();
		img = control.getImage();
		alt = control.getAlt();
		altText = StringUtil.isNotEmpty(alt) ? alt : defaultAlt;
		// The control's current style class is added only while the link is active, so a disabled
		// control keeps just its base class.
		styleClass = renderLink ? concatStyle(styleClass,control.getCurrentStyleClass()) : styleClass;
    	
		// Render the span
		encodeStartSpan(context, writer, styleClass, control.getStyle(), controlId,
					control.getDir(),control.getLang(),control.getTitle(),control.getRole(),
					control.getAttrs());

		// Render image
		if(!StringUtil.isNotEmpty(img) && defaultImageId==null) {
			if(StringUtil.isEmpty(val)) {
				val = defaultText;
			}
		}else {
			// The image and the text can both be rendered; each active one gets its own anchor
			// (suffix __img or __lnk) and its own click script, while both share the span id for
			// decode.
			if(renderLink) {
				encodeStartLink(writer, controlId+"__img", control, altText); //$NON-NLS-1$
			}
			if(StringUtil.isNotEmpty(img)) {
				encodeDbaseImage(context, writer, img, altText);
			}else if(defaultImageId!=null) {
				encodeResourceImage(context, writer, defaultImageId, altText);
			}
			if(renderLink) {
				encodeEndLink(writer);
				setupSubmitOnClick(context, pager, st, controlId, controlId+"__img"); //$NON-NLS-1$
			}
		}
		
    	// Render hyperlink
    	if(StringUtil.isNotEmpty(val)) {
      	  	if(renderLink) {
				encodeStartLink(writer, controlId+"__lnk", control, altText); //$NON-NLS-1$
      	  	}
    		writer.writeText(val,null);
      	  	if(renderLink) {
				encodeEndLink(writer);
				setupSubmitOnClick(context, pager, st, controlId, controlId+"__lnk"); //$NON-NLS-1$
      	  	}
    	}
    	
    	// End span
    	encodeEndSpan(writer);
	}

	private void encodeGroup(FacesContext context, XspPager pager, UIPager.PagerState st, ResponseWriter writer, XspPagerControl control, 
			int start, int end) throws IOException {
		// Get the current page var
		Map<String,Object> requestMap = TypedUtil.getRequestMap(context.getExternalContext());
		// The existing request value of "page" is saved so that it can be put back after the loop
		// and does not leak into content rendered later.
		Object oldPage = requestMap.get(VAR_PAGE);
		
		String clientId = pager.getClientId(context);
	    // Page link ids append __img__ or __lnk__ and the 0-based index to this id, so decode
	    // parses the index from the tail.
	    String controlId = clientId+"__"+control.getType(); //$NON-NLS-1$
		
	    // Render the span
		String styleClass = control.getStyleClass();
		encodeStartSpan(context, writer, styleClass, control.getStyle(), controlId, 
					control.getDir(),control.getLang(),control.getTitle(),control.getRole(),
					control.getAttrs());

		// An inner span for grouping
	    writer.startElement("span", control); //$NON-NLS-1$
       	// The loop visits the 0-based window indexes; for start 2 and end 7 it renders the labels
       	// 3 to 7.
       	for(int i=start; i<end; i++) {
       		// Set current page
       		requestMap.put(VAR_PAGE,i+1);
		    
		    // Control arguments
			String altText = control.getAlt();
			// The localized default tooltip is used only when the control has no alt.
			if(StringUtil.isEmpty(altText)) {
				altText = ResourceHandler.getString("PagerRenderer.Gotopage0"); //$NON-NLS-1$
			}
			// The tooltip pattern receives {0} as the 1-based page, {1} as the last page, and {2}
			// and {3} as the raw window bounds.
			altText = StringUtil.format(altText, new Object[]{(i+1),st.getLastPage(),start,end});
			String styleClassPage = null;
			if(i==start) {
				styleClassPage = concatStyle(styleClassPage, control.getFirstStyleClass());
			}
			// The first and last classes can both apply to one page only when the window holds a
			// single page; the i>start test keeps a one-page window from getting the last class.
			if(i>start && i==end-1) {
				styleClassPage = concatStyle(styleClassPage, control.getLastStyleClass());
			}
			if(i==st.getCurrentPage()) {
				styleClassPage = concatStyle(styleClassPage, control.getCurrentStyleClass());
			}
			
			// Render the span
		    writer.startElement("span", null); //$NON-NLS-1$
		    if(styleClassPage!=null) {
		    	writer.writeAttribute("class", styleClassPage, null); //$NON-NLS-1$
		    }
		    
		    // Render the page
			String val = (String)control.getValue();
			String img = control.getImage();
			// The current page is shown without an anchor or script, so it cannot be clicked.
			boolean renderLink = i != st.getCurrentPage();
			if(StringUtil.isNotEmpty(img)) {
				if(renderLink) {
					encodeStartLink(writer, controlId+"__img__"+i, control, altText); //$NON-NLS-1$
				}
	   			encodeDbaseImage(context, writer, img, altText);
				if(renderLink) {
					encodeEndLink(writer);
					setupSubmitOnClick(context, pager, st, controlId+"__img__"+i, controlId+"__img__"+i);
				}
			}else if(StringUtil.isEmpty(val)){
				// Without a value or an image, the page label defaults to its 1-based number; the
				// local val is reset from the control on each pass.
				val = Integer.toString(i+1);
			}
	    	if(StringUtil.isNotEmpty(val)) {
	        	if(renderLink) {
					encodeStartLink(writer, controlId+"__lnk__"+i, control, altText); //$NON-NLS-1$
	        	}
	   			writer.writeText(val, null);
	        	if(renderLink) {
					encodeEndLink(writer);
					setupSubmitOnClick(context, pager, st, controlId+"__lnk__"+i, controlId+"__lnk__"+i); //$NON-NLS-1$
	        	}
	    	}
			
			// End the span
	    	writer.endElement("span"); //$NON-NLS-1$
		}

    	// Append ellipsis if overflow
        if(!pager.isAlwaysCalculateLast() && (end<st.getLastPage() || st.hasMoreRows())) {
            writer.writeText(getMayBeMorePages(), null);
        }
       	
    	// Reset the current page var
		if(oldPage!=null) {
       		requestMap.put(VAR_PAGE, oldPage);
       	}else {
       		requestMap.remove(VAR_PAGE);
       	}
       	
		// End the span
	    writer.endElement("span"); //$NON-NLS-1$

		// End the wrapping span
    	encodeEndSpan(writer);
	}
	
    /**
     * Joins CSS classes with one space and skips empty parts; ("a","b") gives "a b" and (null,"b")
     * gives "b".
     */
    private String concatStyle(String styleClass, String newClass) {
        if(StringUtil.isEmpty(newClass)){
            return styleClass;
        }else if(StringUtil.isEmpty(styleClass)){
            return newClass;
        }else{
            return styleClass + " " + newClass; //$NON-NLS-1$
        }
    }

	private void encodeStartLink(ResponseWriter writer, String linkId, XspPagerControl control, String altText) throws IOException {
		writer.startElement("a", null); //$NON-NLS-1$
	    writer.writeAttribute("id", linkId, null); //$NON-NLS-1$
	    // The anchor has href "#"; the click behaviour comes from the script that
	    // setupSubmitOnClick registers against the anchor's id.
	    writer.writeAttribute("href","#",null); //$NON-NLS-1$ //$NON-NLS-2$
	    if(altText!=null) {
	        writer.writeAttribute("title", altText, null); //$NON-NLS-1$
	    }
	    String tabindex = control.getTabindex();
	    if(tabindex != null) {
		    writer.writeAttribute("tabindex", tabindex, "tabindex"); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	    String accesskey = control.getTabindex();
	    if(accesskey != null) {
		    writer.writeAttribute("accesskey", accesskey, "accesskey"); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	}
	
	private void encodeEndLink(ResponseWriter writer) throws IOException {
		writer.endElement("a"); //$NON-NLS-1$
	}

	/**
	 * Images given by the page author are turned into URLs through the JSF view handler and then
	 * encoded by the external context.
	 */
	private void encodeDbaseImage(FacesContext context, ResponseWriter writer, String imageSrc, String altText) throws IOException {
		if(imageSrc!=null) {
			imageSrc = context.getApplication().getViewHandler().getResourceURL(context, imageSrc);
			imageSrc = context.getExternalContext().encodeResourceURL(imageSrc);
	   		encodeImage(context, writer, imageSrc, altText);
		}
	}

	/**
	 * Built-in images are resolved through ResourceUtil rather than the view handler.
	 */
	private void encodeResourceImage(FacesContext context, ResponseWriter writer, String imageId, String altText) throws IOException {
		if(imageId!=null) {
			imageId = ResourceUtil.getHref(imageId);
			imageId = context.getExternalContext().encodeResourceURL(imageId);
	   		encodeImage(context, writer, imageId, altText);
		}
	}
	
	private void encodeImage(FacesContext context, ResponseWriter writer, String imageSrc, String altText) throws IOException {
		if(imageSrc != null) {
		    writer.startElement("img", null); //$NON-NLS-1$
		    writer.writeAttribute("src", imageSrc, null); //$NON-NLS-1$
		    // An alt attribute is always written, as an empty string when no text is available.
		    if(altText==null) {
		        altText = "";  //$NON-NLS-1$ 
		    }
		    writer.writeAttribute("alt", altText, null); //$NON-NLS-1$
		    writer.endElement("img"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Each attribute is written only when non-null; an empty string is still written.
	 */
	private void encodeStartSpan(FacesContext context, ResponseWriter writer, String styleClass, String style, String id,
			String dir, String lang, String title, String role, List<Attr> attrs) throws IOException {
	    writer.startElement("span", null); //$NON-NLS-1$
  	  	if(styleClass != null) {
	      	writer.writeAttribute("class", styleClass, null);	//$NON-NLS-1$
	  	}
	  	if(style != null) {
	      	writer.writeAttribute("style", style, null);	//$NON-NLS-1$
	  	}
	  	if(id != null) {
	      	writer.writeAttribute("id", id, null);	//$NON-NLS-1$
	  	}
	  	if(dir != null) {
	      	writer.writeAttribute("dir", dir, null);	//$NON-NLS-1$
	  	}
	  	if(lang != null) {
	      	writer.writeAttribute("lang", lang, null);	//$NON-NLS-1$
	  	}
	  	if(title != null) {
	      	writer.writeAttribute("title", title, null);	//$NON-NLS-1$
	  	}
	  	if(role != null) {
	      	writer.writeAttribute("role", role, null);	//$NON-NLS-1$
	  	}
	  	AttrsUtil.encodeAttrs(context, writer, attrs);
	}
	private void encodeEndSpan(ResponseWriter writer) throws IOException {
	    writer.endElement("span"); //$NON-NLS-1$
	}
	private void encodeStartDiv(FacesContext context, ResponseWriter writer, String styleClass, String style, String id,
			String dir, String lang, String title, String role, List<Attr> attrs) throws IOException {
	    writer.startElement("div", null); //$NON-NLS-1$
  	  	if(styleClass != null) {
	      	writer.writeAttribute("class", styleClass, null);	//$NON-NLS-1$
	  	}
	  	if(style != null) {
	      	writer.writeAttribute("style", style, null);	//$NON-NLS-1$
	  	}
	  	if(id != null) {
	      	writer.writeAttribute("id", id, null);	//$NON-NLS-1$
	  	}
	  	if(dir != null) {
	      	writer.writeAttribute("dir", dir, null);	//$NON-NLS-1$
	  	}
	  	if(lang != null) {
	      	writer.writeAttribute("lang", lang, null);	//$NON-NLS-1$
	  	}
	  	if(title != null) {
	      	writer.writeAttribute("title", title, null);	//$NON-NLS-1$
	  	}
	  	if(role != null) {
	      	writer.writeAttribute("role", role, null);	//$NON-NLS-1$
	  	}
	  	AttrsUtil.encodeAttrs(context, writer, attrs);
	}
	private void encodeEndDiv(ResponseWriter writer) throws IOException {
	    writer.endElement("div"); //$NON-NLS-1$
	}

	/**
	 * Builds and registers one onload script for a single link; clientId and sourceId are both
	 * passed to the JavaScriptUtil attach methods.
	 */
	private void setupSubmitOnClick(FacesContext context, XspPager component, UIPager.PagerState st, String clientId, String sourceId) {
	    boolean immediate = false;
	    UIComponent subTree = ((FacesContextEx)context).getSubTreeComponent();
	    
	    boolean partialExec = component.isPartialExecute();
	    String execId = null;
	    // An explicit partial execute limits processing to this pager and forces immediate mode;
	    // otherwise, inside a partial-refresh subtree, processing is limited to that subtree.
	    if(partialExec) {
	    	execId = component.getClientId(context);
	    	immediate = true;
	    }else if(subTree!=null){
	        // If we are in a refresh subTree, by default we submit just the 
	        // sub-tree because we cannot refresh outside this subtree anyway...  
	        partialExec = true;
	        execId = subTree.getClientId(context);
	        immediate = true;
	    }
	    
	    boolean partialRefresh = component.isPartialRefresh();
	    String refreshId = null;
	    if(partialRefresh) {
	    	// The refresh target is the pager's shared-data parent if there is one, otherwise the
	    	// data iterator it pages, so the refresh updates the rows and not just the pager.
	    	UIComponent refreshComponent = component.findSharedDataPagerParent();
	    	if(refreshComponent == null) {
	    		refreshComponent = (UIComponent)st.getDataIterator();
	    	}
		    refreshId = AjaxUtilEx.getRefreshId(context, refreshComponent);
	    }else if(subTree!=null){
	    	// If we are in a refresh subTree, by default we refresh
	    	// just the sub-tree in which we are
	    	partialRefresh = true;
	    	refreshId = subTree.getClientId(context);
	    }

	    // Create the onclick script (submit mode 0 when immediate, 2 otherwise)
	    StringBuilder buff = new StringBuilder();
	    // A partial refresh also passes the pager's onStart, onComplete and onError handlers; a
	    // full submit does not use them.
	    if(partialRefresh) {
	    	JavaScriptUtil.appendAttachPartialRefreshEvent(buff,clientId,sourceId,execId,
	    			"onclick", null, immediate ? 0 : 2,  //$NON-NLS-1$
	    			refreshId, getOnStart(component), getOnComplete(component), getOnError(component));
	    }else {
		    JavaScriptUtil.appendAttachEvent(buff,clientId,sourceId,execId, 
		    		"onclick",null,true,immediate ? 0 : 2 ); //$NON-NLS-1$
	    }
		
	    // Append the script on load
		String script = buff.toString();
		// Each active link adds its own script, so a group of n clickable pages adds n scripts for
		// one render.
		JavaScriptUtil.addScriptOnLoad(script);
	}
	
	// Read the client side event handlers from the component attributes
	protected String getOnStart(XspPager component) {
		return (String)component.getAttributes().get("onStart"); //$NON-NLS-1$
	}
	protected String getOnComplete(XspPager component) {
		return (String)component.getAttributes().get("onComplete"); //$NON-NLS-1$
	}
	protected String getOnError(XspPager component) {
		return (String)component.getAttributes().get("onError"); //$NON-NLS-1$
	}
	
	// -----------------------------------------------------------------------------

    private void encodeStatus(FacesContext context, UIPager.PagerState st,
			ResponseWriter writer, XspPager pager,
			XspPagerControl control, int start, int end) throws IOException {
		String val = (String)control.getValue();
		String img = control.getImage();
		// The alt text falls back to the value pattern when the control has no alt of its own.
		String altText = StringUtil.isNotEmpty(control.getAlt()) ? control.getAlt() : val;
		
    	// Render the span
		encodeStartSpan(context, writer, control.getStyleClass(), control.getStyle(), null,
					control.getDir(),control.getLang(),control.getTitle(),control.getRole(),
					control.getAttrs());

		// Render image
		if(StringUtil.isNotEmpty(img)) {
			// An image does not hide the text; a value set on the control is still formatted and
			// written after the image.
			encodeDbaseImage(context, writer, img, altText);
		}else {
			if(StringUtil.isEmpty(val)) {
				// The default pattern shows only the 1-based current page.
				String defaultStatus = "{0}"; //$NON-NLS-1$
				val = defaultStatus;
			}
    	}
    	// Render status value
    	if(StringUtil.isNotEmpty(val) && st.getLastPage()>0) {
    		val = StringUtil.format(val, new Object[]{st.getCurrentPage()+1, st.getLastPage(), start, end});
    		writer.writeText(val,null);
    	}
    	
    	// End span
    	encodeEndSpan(writer);
		
	}
    private void encodeSeparator(FacesContext context, ResponseWriter writer, XspPagerControl control, String type) throws IOException {
		String val = (String)control.getValue();
		String img = control.getImage();
		String altText = StringUtil.isNotEmpty(control.getAlt()) ? control.getAlt() : val;
		
    	// Render the span
		encodeStartSpan(context, writer, control.getStyleClass(), control.getStyle(), null,
					control.getDir(),control.getLang(),control.getTitle(),control.getRole(),
					control.getAttrs());

		// Render image
		if(StringUtil.isNotEmpty(img)) {
			encodeDbaseImage(context, writer, img, altText);
		}else {
			// With no image and no value, a plain separator shows "|" and a separatorpage shows
			// the localized word for page.
			if(StringUtil.isEmpty(val)) {
				String defaultSeparator = "|"; //$NON-NLS-1$
				if(type.equalsIgnoreCase("separatorpage")) { //$NON-NLS-1$
					defaultSeparator = ResourceHandler.getString("PagerRenderer.Page"); //$NON-NLS-1$
				}
				val = defaultSeparator;
			}
    	}
    	// Render separator
    	if(StringUtil.isNotEmpty(val)) {
    		writer.writeText(val,null);
    	}
    	
    	// End span
    	encodeEndSpan(writer);
	}
	// The goto control renders nothing
	private void encodeGoto() {}
	
	// -----------------------------------------------------------------------------
	private boolean decodeCausedSubmit(FacesContext context, UIComponent component) {
		// The client id and the hidden value must both be present; if either is null the pager is
		// not treated as the source of the submit.
		String currentClientId = component.getClientId(context);
		String hiddenValue = FacesUtil.getHiddenFieldValue(context);

		if (currentClientId != null && hiddenValue != null) {
			// A case-insensitive substring match, so any submitted id that contains this pager's
			// client id followed by the "__" control separator counts as this pager's.
			if (StringUtil.indexOfIgnoreCase(hiddenValue, currentClientId + "__") > -1) { //$NON-NLS-1$
				return true;
			}
			return false;
		}
		return false;
	}
	
	private int getStart(UIPager.PagerState st, int pageCount) {
	    // first/rows is the 0-based page index that holds the first visible row, and the window is
	    // placed so that this page sits near its middle.
	    int start = (st.getFirst()/st.getRows()) - (pageCount/2);
	    // The start is kept at 0 or above and no later than lastPage minus pageCount, so the
	    // window stays full near the end; with 10 rows, first row 190, pageCount 5 and 20 pages,
	    // 19-2=17 is lowered to 15.
	    start = Math.min(Math.max(0, st.getLastPage()-(pageCount)),Math.max(0,start));
	    
	    return start;
	}
	
	private int getEnd(UIPager.PagerState st, int pageCount, int start) {
	    // The result equals min(start+pageCount, lastPage), so end never passes the last page; for
	    // start 15, pageCount 5 and 20 pages, end is 20, and with fewer pages than pageCount the
	    // window is shorter.
	    int sizeOfPageRange = Math.min(start+pageCount, st.getLastPage())- start;
	    int end = start + sizeOfPageRange;

	    return end;
	}
	
	/**
	 * Each type family has a text, an arrow and an image form, all matched ignoring case; isText,
	 * isArrow and isImage then tell the forms apart.
	 */
	private boolean isFirst(String type) {
    	if(type.equalsIgnoreCase("first") //$NON-NLS-1$
    		|| type.equalsIgnoreCase("firstarrow") //$NON-NLS-1$
    		|| type.equalsIgnoreCase("firstimage")) { //$NON-NLS-1$
    		return true;
    	}
    	return false;
	}

	private boolean isNext(String type) {
		if(type.equalsIgnoreCase("next") //$NON-NLS-1$
			|| type.equalsIgnoreCase("nextarrow") //$NON-NLS-1$
			|| type.equalsIgnoreCase("nextimage")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	private boolean isLast(String type) {
    	if(type.equalsIgnoreCase("last") //$NON-NLS-1$
    		|| type.equalsIgnoreCase("lastarrow") //$NON-NLS-1$
    		|| type.equalsIgnoreCase("lastimage")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
	private boolean isPrevious(String type) {
		if(type.equalsIgnoreCase("previous") //$NON-NLS-1$
			|| type.equalsIgnoreCase("previousarrow") //$NON-NLS-1$
			|| type.equalsIgnoreCase("previousimage")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	private boolean isText(String type) {
		if(type.equalsIgnoreCase("first") //$NON-NLS-1$
			|| type.equalsIgnoreCase("next") //$NON-NLS-1$
			|| type.equalsIgnoreCase("previous") //$NON-NLS-1$
			|| type.equalsIgnoreCase("last")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
	private boolean isImage(String type) {
		if(type.equalsIgnoreCase("firstimage") //$NON-NLS-1$
			|| type.equalsIgnoreCase("nextimage") //$NON-NLS-1$
			|| type.equalsIgnoreCase("previousimage") //$NON-NLS-1$
			|| type.equalsIgnoreCase("lastimage")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	private boolean isArrow(String type) {
		if(type.equalsIgnoreCase("firstarrow") //$NON-NLS-1$
			|| type.equalsIgnoreCase("nextarrow") //$NON-NLS-1$
			|| type.equalsIgnoreCase("previousarrow") //$NON-NLS-1$
			|| type.equalsIgnoreCase("lastarrow")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	private boolean isSeparator(String type) {
		if(type.equalsIgnoreCase("separator") //$NON-NLS-1$
			|| type.equalsIgnoreCase("separatorpage")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
	
	/**
	 * The same ellipsis text marks pages beyond the window and a last page that is not yet known.
	 */
	private String getMayBeMorePages() {
	    return "..."; //$NON-NLS-1$
	}
}
