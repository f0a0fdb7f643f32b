/*
 * Image placed under a view column header that shows the header's icon. It takes its source and
 * alt text from the parent captured in setParent, and uses its own properties when no parent is
 * set.
 */
package com.ibm.xsp.component.internal;

import com.ibm.xsp.component.UIViewColumnHeader;
import com.ibm.xsp.component.xp.XspGraphicImage;

import javax.faces.component.UIComponent;

/**
 * Internal component, used to render the icon of the view column header.
 */
public class UIViewColumnHeaderImage extends XspGraphicImage {
    
    private UIViewColumnHeader _col;

    public UIViewColumnHeaderImage() {
        _col = null;
    }
    
    @Override
	public String getStyleKitFamily() {
    	return "Image.ViewColumnHeader";
    }
    
    @Override
    public void setParent(UIComponent c) {
        // The cast means any non-null parent that is not a UIViewColumnHeader throws
        // ClassCastException before super.setParent runs.
        _col = (UIViewColumnHeader)c;
        super.setParent(c);
    }

    @Override
    public Object getValue() {
        if(_col==null) {
            return super.getValue();
        }
        return _col.getIconSrc();
    }
    @Override
    public String getAlt() {
        if(_col==null) {
            return super.getAlt();
        }
        return _col.getIconAlt();
    }
}
