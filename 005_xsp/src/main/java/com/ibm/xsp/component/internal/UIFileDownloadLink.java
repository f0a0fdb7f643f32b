/*
 * Renders a download link whose target is escaped for '%', '+' and '#', and which falls back to
 * rendering only its first child text when the enclosing file download component is disabled.
 * getValue rewrites the value from the superclass. Each of the three encode methods calls
 * isFileDownloadDisabled, which looks up and caches the grandparent XspFileDownload. Each method
 * then either delegates to the link superclass or forwards the same phase to the first child, if
 * that child is an XspOutputText.
 */
package com.ibm.xsp.component.internal;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.xp.XspFileDownload;
import com.ibm.xsp.component.xp.XspOutputLink;
import com.ibm.xsp.component.xp.XspOutputText;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class UIFileDownloadLink extends XspOutputLink {
    
    /**
     * Cached after the first successful lookup in getFileDownloadComponent. It stays null while
     * the grandparent is of another type, so the lookup repeats on each call.
     */
    private XspFileDownload fileDownload;
    
    public UIFileDownloadLink() {
    }
      
    @Override
    public String getStyleKitFamily() {
        return "Link" + ".FileDownload";
    }
    
    @Override
    public Object getValue() {
    	Object object = super.getValue();
    	if (object != null) {
	    	String value = object.toString();
	    	if (StringUtil.isNotEmpty(value)) {
    	        // '%' is escaped first so the '%' characters added by the later '+' and '#'
    	        // escapes are not escaped again. For example, "a%b+c#d" becomes "a%25b%2bc%23d".
    	        if (value.indexOf("%") != -1){
    	            value = value.replace("%","%25");
    	        }
    	        if (value.indexOf("+") != -1){
                    value = value.replace("+","%2b");
                }
    	        if (value.indexOf("#") != -1){
                    value = value.replace("#","%23");
                }
        	}
        	return value;
    	}
    	return object;
    }

	@Override
	public void encodeBegin(FacesContext context) throws IOException {
	    // When disabled, no link markup is written. Only the first child's begin phase runs, and
	    // any further children are not encoded.
	    if(isFileDownloadDisabled()) {
	        if(getChildCount() > 0) {
                Object obj = getChildren().get(0);
                if(obj instanceof XspOutputText) {
                    ((XspOutputText)obj).encodeBegin(context);
                }
	        }
	    } else {
	        super.encodeBegin(context);
	    }
	}
	
	@Override
	public void encodeChildren(FacesContext context) throws IOException {
        if(isFileDownloadDisabled()) {
            if(getChildCount() > 0) {
                Object obj = getChildren().get(0);
                if(obj instanceof XspOutputText) {
                    ((XspOutputText)obj).encodeChildren(context);
                }
            }
        } else {
            super.encodeChildren(context);
        }
	}
	
	@Override
	public void encodeEnd(FacesContext context) throws IOException {
        if(isFileDownloadDisabled()) {
            if(getChildCount() > 0) {
                Object obj = getChildren().get(0);
                if(obj instanceof XspOutputText) {
                    ((XspOutputText)obj).encodeEnd(context);
                }
            }
        } else {
            super.encodeEnd(context);
        }
	}
	
	private XspFileDownload getFileDownloadComponent() {
	    if(fileDownload != null) {
	        return fileDownload;
	    }
	    UIComponent grandParent = getParent().getParent();
	    if(grandParent instanceof XspFileDownload) {
	        fileDownload = (XspFileDownload)grandParent;
	        return fileDownload;
	    }
	    return null;
	}
	
	/**
	 * A missing download ancestor counts as enabled, so the link renders normally.
	 */
	private boolean isFileDownloadDisabled() {
        XspFileDownload fileDownload = getFileDownloadComponent();
        if(fileDownload != null) {
            return fileDownload.isDisabled();
        }
        return false;
	}
}
