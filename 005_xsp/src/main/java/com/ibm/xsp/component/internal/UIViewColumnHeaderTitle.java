/*
 * Text component that shows a view column header's title, mirroring the header's value, style,
 * style class, content type and HTML filter. setParent records the header only when it is the
 * direct parent. When it is not, each getter calls findColumnHeader to search further up the tree.
 * If no header ancestor exists, the text's own properties are used.
 */
package com.ibm.xsp.component.internal;

import com.ibm.xsp.component.UIViewColumnHeader;
import com.ibm.xsp.component.xp.XspOutputText;

import javax.faces.component.UIComponent;

/**
 * Internal component, used to render the title of the view column header.
 */
public class UIViewColumnHeaderTitle extends XspOutputText {
    
    private UIViewColumnHeader _parent;

    public UIViewColumnHeaderTitle() {
    }

    @Override
	public String getStyleKitFamily() {
    	return "Text.ViewColumnHeader";
    }
    
    @Override
    public void setParent(UIComponent c) {
        if(c instanceof UIViewColumnHeader) {
            _parent = (UIViewColumnHeader)c;
        } else {
            _parent = null;
        }
        super.setParent(c);
    }
    
    /**
     * Walks from the direct parent toward the root and caches the first header found. Once the
     * field is set the walk is skipped, until setParent assigns the field again.
     */
    private void findColumnHeader() {
        if(_parent==null) {
            for(UIComponent c = getParent(); c!=null; c = c.getParent()) {
                if(c instanceof UIViewColumnHeader) {
                    _parent = (UIViewColumnHeader)c;
                    return;
                }
            }
        }
    }

    @Override
    public Object getValue() {
        findColumnHeader();
        if(_parent==null) {
            return super.getValue();
        }
        return _parent.getValue();
    }

    @Override
    public String getStyle() {
        findColumnHeader();
        if(_parent==null) {
            return super.getStyle();
        }
        return _parent.getStyle();
    }
    
    @Override
    public String getStyleClass() {
        findColumnHeader();
        if(_parent==null) {
            return super.getStyleClass();
        }
        return _parent.getStyleClass();
    }

    @Override
    public boolean isEscape() {
        findColumnHeader();
        if(_parent==null) {
            return super.isEscape();
        }        
        String content = _parent.getContentType();
        // Escaping is turned off only for content type "html", compared without regard to case, so
        // "HTML" also counts. Null or any other type keeps escaping on.
        if(content!=null && content.equalsIgnoreCase("html")) {
            return false;
        }
        return true;
    }
    
    @Override
    public String getContentType() {
        findColumnHeader();
        if(_parent==null) {
            return super.getContentType();
        }        
        String content = _parent.getContentType(); 
        return content;
    }
    
    @Override
    public String getHtmlFilter() {
        findColumnHeader();
        if(_parent==null) {
            return super.getHtmlFilter();
        }
        return _parent.getHtmlFilter();
    }
}
