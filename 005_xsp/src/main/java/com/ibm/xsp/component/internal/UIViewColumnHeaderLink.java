/*
 * Link placed under a view column header whose style, style class and HTML filter come from the
 * header captured in setParent. Before a parent is set, or after it is cleared to null, the link's
 * own properties are used instead.
 */
package com.ibm.xsp.component.internal;

import com.ibm.xsp.component.UIViewColumnHeader;
import com.ibm.xsp.component.xp.XspOutputLink;

import javax.faces.component.UIComponent;

/**
 * Internal component, used to render the link of the view column header.
 */
public class UIViewColumnHeaderLink extends XspOutputLink {
    
    private UIViewColumnHeader _parent;

    public UIViewColumnHeaderLink() {
    }
    
    @Override
	public String getStyleKitFamily() {
    	return "Link.ViewColumnHeader";
    }
    
    @Override
    public void setParent(UIComponent c) {
        // A parent of any other type fails this cast with ClassCastException, so the link can only
        // be attached to a UIViewColumnHeader or detached with null.
        _parent = (UIViewColumnHeader)c;
        super.setParent(c);
    }

    @Override
    public String getStyle() {
        if(_parent==null) {
            return super.getStyle();
        }
        return _parent.getStyle();
    }
    
    @Override
    public String getStyleClass() {
        if(_parent==null) {
            return super.getStyleClass();
        }
        return _parent.getStyleClass();
    }
    
    @Override
    public String getHtmlFilter() {
        if(_parent==null) {
            return super.getHtmlFilter();
        }
        return _parent.getHtmlFilter();
    }
}
