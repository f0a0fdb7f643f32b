/*
 * Sort indicator image inside a view column header. The header supplies the icon source, and its
 * sort icon alt text serves as both alt and title, so hover text matches the alternative text.
 * Without a parent, the image's own properties apply.
 */
package com.ibm.xsp.component.internal;

import com.ibm.xsp.component.UIViewColumnHeader;
import com.ibm.xsp.component.xp.XspGraphicImage;

import javax.faces.component.UIComponent;

/**
 * Internal component, used to render sort icons.
 */
public class UIViewColumnHeaderSort extends XspGraphicImage {
    
    private UIViewColumnHeader _col = null;

    public UIViewColumnHeaderSort() {
    }
    
    @Override
	public String getStyleKitFamily() {
    	return "Image.ViewColumnHeaderSort";
    }
    
    @Override
    public void setParent(UIComponent c) {
        // Non-header parents fail this cast with ClassCastException before the superclass parent
        // is set.
        _col = (UIViewColumnHeader)c;
        super.setParent(c);
    }

    @Override
    public Object getValue() {
        if(_col==null) {
            return super.getValue();
        }
        return _col.getSortIcon();
    }
    @Override
    public String getAlt() {
        if(_col==null) {
            return super.getAlt();
        }
        return _col.getSortIconAltText();
    }
    @Override
    public String getTitle() {
        if(_col==null) {
            return super.getTitle();
        }
        return _col.getSortIconAltText();
    }
}
