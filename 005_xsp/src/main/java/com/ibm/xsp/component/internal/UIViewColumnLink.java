/*
 * Link rendered in a view column cell. setParent requires a UIViewColumn parent, and the column
 * then supplies the text (converted with the column's converter), style, onclick, content type and
 * HTML filter. getValue picks the target: none when the column has an onclick event handler child
 * or an onclick script, else the column's page URL, else the linked document's URL. A direct
 * UIViewColumnImage child turns the link into an icon link: its text is suppressed and the style
 * class switches to the icon class. The link is hidden on rows a tabular model does not report as
 * row data.
 */
package com.ibm.xsp.component.internal;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.UIEventHandler;
import com.ibm.xsp.component.UIViewColumn;
import com.ibm.xsp.component.xp.XspOutputLink;
import com.ibm.xsp.model.TabularDataModel;

import java.util.Iterator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.model.DataModel;

public class UIViewColumnLink extends XspOutputLink {
    
    /**
     * Class that getStyleClass looks for and replaces when the link holds an icon.
     */
    public static final String LINK_STYLE_CLASS = "xspLinkViewColumn";
    public static final String ICON_LINK_STYLE_CLASS = "xspLinkViewColumnImage";
    private UIViewColumn _parent;

    public UIViewColumnLink() {
    }
    
    @Override
	public String getStyleKitFamily() {
    	return "Link.ViewColumn";
    }
    
    @Override
    public void setParent(UIComponent c) {
        // Any other non-null parent throws IllegalArgumentException before the superclass parent
        // is set.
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
    public String getText() {
        // Icon links show only the image child, so no text is emitted even when the column has a
        // value.
        if(hasLinkIcon()) {
            return null;
        }
        if(_parent==null) {
            return super.getText();
        }
        Object value = _parent.getValue();
        if(value!=null) {
            Converter converter = getConverter();
            if(converter!=null) {
                // The column is passed as the component argument, and getConverter returns the
                // column's converter when a parent is set.
                return converter.getAsString(FacesContext.getCurrentInstance(), _parent, value);
            }
            return value.toString();
        }
        return null;
    }

    @Override
    public Converter getConverter() {
        if(_parent==null) {
            return super.getConverter();
        }
        return _parent.getConverter();
    }
    
    @Override
    public String getContentType() {
        if(_parent==null) {
            return super.getContentType();
        }
        return _parent.getContentType();
    }
    
    @Override
    public String getOnclick() {
        if(_parent==null) {
            return super.getOnclick();
        }
        return _parent.getOnclick();
    }
    
	@Override
    public boolean isRendered() {
        if(_parent==null) {
            return super.isRendered();
        }
        DataModel model = _parent.getDataModel();
        // Unlike the checkbox, a missing or non-tabular model leaves the link visible.
        if(model instanceof TabularDataModel) {
        	TabularDataModel dataModel = (TabularDataModel)model;
        	return dataModel.isRowData();
        }
        return true;
    }
    
    @Override
    public String getStyle() {
        if(_parent==null) {
            return super.getStyle();
        }
        return _parent.getStyle();
    }
    
    /**
     * For icon links, the text-link class is swapped for the icon class, or the icon class is
     * appended with a space separator, e.g. "a" becomes "a xspLinkViewColumnImage".
     */
    @Override
    public String getStyleClass() {
     	if (!hasLinkIcon()) {
     		return super.getStyleClass();
        }
    	
    	String iconLinkStyleClass = super.getStyleClass();
    	if (StringUtil.isEmpty(iconLinkStyleClass)) {
    		iconLinkStyleClass = ICON_LINK_STYLE_CLASS;
    	} else if (iconLinkStyleClass.contains(LINK_STYLE_CLASS)) {
    		// For example, "xspLinkViewColumn foo" becomes "xspLinkViewColumnImage foo".
    		iconLinkStyleClass = iconLinkStyleClass.replace(LINK_STYLE_CLASS, ICON_LINK_STYLE_CLASS);
    	} else {
    		iconLinkStyleClass =  iconLinkStyleClass + " " + ICON_LINK_STYLE_CLASS;
    	}
    	
    	return iconLinkStyleClass;
    }

    
    @Override
    public Object getValue() {
        if(_parent!=null) {
            // If there is an onclick event handler
            Iterator<?> iter = _parent.getChildren().iterator();
            // Any onclick event handler among the column's children removes the href, leaving the
            // click behaviour to that handler.
            while(iter.hasNext()) {
                UIComponent component = (UIComponent)iter.next();
                if(component instanceof UIEventHandler && "onclick".equals(((UIEventHandler)component).getEvent())) {
                    return null;
                }
            }
            
            // If there is an onclick script
            if(StringUtil.isNotEmpty(getOnclick())) {
            	return null;
            }
            
            // If there is a page url
            String url = _parent.getPageUrl();
            // The page URL is used only when non-empty; otherwise the link falls through to the
            // document URL.
            if(StringUtil.isNotEmpty(url)) {
                return url;
            }
    	    
        	// Default value is the url to the linked document
            return _parent.getDocumentUrl();
    	} else {
            return super.getValue();
        }
    }
    
    @Override
    public String getHtmlFilter() {
        if(_parent==null) {
            return super.getHtmlFilter();
        }
        return _parent.getHtmlFilter();
    }
    
	private boolean hasLinkIcon() {

		// Only direct children are checked, so an image nested deeper does not make this an icon
		// link.
		for (int i = 0; i < getChildCount(); i++) {
			UIComponent child = (UIComponent) getChildren().get(i);
			if (child instanceof UIViewColumnImage) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marked transient, so it is left out of Java serialization of the component.
	 */
	private transient boolean showUnreadMark;

	public boolean isShowUnreadMark() {
		return showUnreadMark;
	}

	public void setShowUnreadMark(boolean showUnreadMark) {
		this.showUnreadMark = showUnreadMark;
	}
}
