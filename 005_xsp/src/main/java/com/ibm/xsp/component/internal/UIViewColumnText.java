/*
 * Output text shown in a view column cell, taking its value, converter, style, content type and
 * HTML filter from the UIViewColumn parent set in setParent. Escaping is derived from the column's
 * content type. Any non-null parent other than a UIViewColumn is rejected with
 * IllegalArgumentException, and with no parent the text's own properties apply.
 */
package com.ibm.xsp.component.internal;

import com.ibm.xsp.component.UIViewColumn;
import com.ibm.xsp.component.xp.XspOutputText;

import javax.faces.component.UIComponent;
import javax.faces.convert.Converter;

/**
 * Internal component used to render the display text of a view column
 */
public class UIViewColumnText extends XspOutputText {
    
    private UIViewColumn _parent;

    public UIViewColumnText() {
    }

    @Override
	public String getStyleKitFamily() {
    	return "Text.ViewColumn";
    }
    
    @Override
    public void setParent(UIComponent c) {
        if(c instanceof UIViewColumn) {
            _parent = (UIViewColumn)c;
        } else if(c!=null) {
            throw new IllegalArgumentException();
        } else {
            _parent = null;
        }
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
        // Both branches return this component's own style class, so the column's style class is
        // not inherited here.
        if(_parent==null) {
            return super.getStyleClass();
        }
        return super.getStyleClass();
    }

    @Override
    public Object getValue() {
        if(_parent==null) {
            return super.getValue();
        }
        return _parent.getValue();
    }

    @Override
    public Converter getConverter() {
        if(_parent==null) {
            return super.getConverter();
        }
        // The column's converter is used, so the text is formatted the same way as the column's
        // own value.
        return _parent.getConverter();
    }

    @Override
    public boolean isEscape() {
        if(_parent==null) {
            return super.isEscape();
        }        
        String content = _parent.getContentType();
        // Only content type "html", in any letter case, disables escaping so markup from the
        // column renders. For example, "Html" gives false, while "text" or null gives true.
        if(content!=null && content.equalsIgnoreCase("html")) {
            return false;
        }
        return true;
    }

    @Override
    public String getContentType() {
        if(_parent==null) {
            return super.getContentType();
        }        
        String content = _parent.getContentType(); 
        return content;
    }
    
    @Override
    public String getHtmlFilter() {
        if(_parent==null) {
            return super.getHtmlFilter();
        }
        return _parent.getHtmlFilter();
    }
    
    @Override
	public boolean isRendered() {
    	return super.isRendered();
    }
}
