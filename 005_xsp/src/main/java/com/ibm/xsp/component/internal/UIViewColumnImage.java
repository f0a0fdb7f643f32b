/*
 * Icon image shown inside a view column cell, taking its source, alt text and style from the
 * owning column. setParent finds the column as either the direct parent or the grandparent, so the
 * image may sit one container below the column. The image renders only when the column has a
 * non-empty icon source and the current row is not a total row.
 */
package com.ibm.xsp.component.internal;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.UIViewColumn;
import com.ibm.xsp.component.xp.XspGraphicImage;
import com.ibm.xsp.model.TabularDataModel;

import javax.faces.component.UIComponent;
import javax.faces.model.DataModel;

public class UIViewColumnImage extends XspGraphicImage {
    private UIViewColumn _column;

    public UIViewColumnImage() {
    }
    
    @Override
	public String getStyleKitFamily() {
    	return "Image.ViewColumn";
    }

    @Override
    public void setParent(UIComponent c) {
        if(c instanceof UIViewColumn) {
            _column = (UIViewColumn)c;
        } else if(c!=null && c.getParent() instanceof UIViewColumn) {
            _column = (UIViewColumn)c.getParent();
        } else {
            _column = null;
        }
        super.setParent(c);
    }

    @Override
    public String getAlt() {
        if(_column==null) {
            return super.getAlt();
        }
        return _column.getIconAlt();
    }
    
    @Override
    public String getUrl() {
        if(_column==null) {
            return super.getUrl();
        }
        return _column.getIconSrc();
    }
    
    @Override
    public Object getValue() {
        if(_column==null) {
            return super.getValue();
        }
        return _column.getIconSrc();
    }
    
    @Override
    public boolean isRendered() {
        if(_column==null) {
            return super.isRendered();
        }
        DataModel model = _column.getDataModel();
        TabularDataModel dataModel = (model!=null && model instanceof TabularDataModel) ? (TabularDataModel)model : null;
    	// With no tabular model, the total-row test is skipped. With one, an icon on a total row
    	// is hidden, while on any other row it is shown.
    	if(StringUtil.isNotEmpty(_column.getIconSrc()) && (dataModel==null || !dataModel.isRowTotal())) {
    		return true;
		}
    	return false;
    }
    
    @Override
    public String getStyle() {
    	UIViewColumn col = _column;
    	if(col==null) {
    		return super.getStyle();
    	}
		return col.getStyle();
    }
}
