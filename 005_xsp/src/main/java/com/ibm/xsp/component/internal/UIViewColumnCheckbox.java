/*
 * A checkbox placed directly under a view column that reflects and records row selection in the
 * column's TabularDataModel. setParent captures the column and rejects any other non-null parent.
 * On first use, getValue installs an InternalValueBinding. That binding reads whether the current
 * row id is selected and, on update, adds the row id to the model's selected ids. The checkbox
 * renders only on rows the model reports as row data, and its HTML value becomes the row id when
 * the model is tabular. saveState drops the internal binding before the superclass saves, and
 * getValue recreates it after restore.
 */
package com.ibm.xsp.component.internal;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.component.UIViewColumn;
import com.ibm.xsp.component.xp.XspInputCheckbox;
import com.ibm.xsp.model.TabularDataModel;
import com.ibm.xsp.util.FacesUtil;

import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.PropertyNotFoundException;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;

public class UIViewColumnCheckbox extends XspInputCheckbox {
    /**
     * Set only through setParent. It is null when the checkbox is detached, and several overrides
     * then fall back to superclass behaviour.
     */
    private UIViewColumn _col;

    public UIViewColumnCheckbox() {
    }
    
    @Override
	public String getStyleKitFamily() {
    	return "CheckBox.ViewColumn";
    }
    
    @Override
	public boolean useCustomHtmlValue() {
    	// _col is used without a null check, so this relies on the checkbox having a view column
    	// parent.
    	DataModel dataModel = _col.getDataModel();
    	if(dataModel instanceof TabularDataModel) {
    		return true;
    	}
    	return false;
    }
    
    @Override
	public String getCustomHtmlValue() {
    	// The cast depends on useCustomHtmlValue having returned true, that is, on the model being
    	// a TabularDataModel.
    	TabularDataModel model = (TabularDataModel)_col.getDataModel();
    	String docId = model.getRowId();
    	return docId;
    }
    
    @Override
    public void setParent(UIComponent c) {
        // Only a UIViewColumn or null is accepted. Any other parent throws
        // IllegalArgumentException before super.setParent runs, so the recorded parent is left as
        // it was.
        if(c instanceof UIViewColumn) {
            _col = (UIViewColumn)c;
        } else if(c!=null) {
            throw new IllegalArgumentException();
        } else {
            _col = null;
        }
        super.setParent(c);
    }

    
    @Override
    public String getStyle() {
        if(_col!=null) {
            // The column's "viewCheckboxStyle" attribute takes precedence over the column's own
            // style.
            String style = (String)_col.getAttributes().get("viewCheckboxStyle");
            if(style!=null) {
                return style;
            }
            return _col.getStyle();
        }
        return super.getStyle();
    }
    
    @Override
    public Object getValue() {
        if(_col==null) {
            return super.getValue();
        }
        ValueBinding vb = getValueBinding("value");
        // The binding is created lazily and stored, so later calls and the update phase reuse the
        // same instance.
        if(vb==null) {
            vb = new InternalValueBinding(_col);
            setValueBinding("value",vb);
        }
        return vb.getValue(getFacesContext());
    }
    
    @Override
    public boolean isRendered() {
    	UIViewColumn col = _col;
    	if(col==null) {
    		return super.isRendered();
    	}
    	DataModel model = col.getDataModel();
        // Without a tabular model the checkbox is hidden. With one, it shows only where isRowData
        // is true.
        TabularDataModel dataModel = (model!=null && model instanceof TabularDataModel) ? (TabularDataModel)model : null;
        if(dataModel!=null) {
        	return dataModel.isRowData();
        }
        return false;
    }
    
    @Override
    public Object saveState(FacesContext context) {
    	// The inner class binding can't be serialized, so it is dropped here
        // and recreated by getValue() when needed
    	ValueBinding vb = getValueBinding("value");
        // Only the internal binding is removed; a value binding set from the page stays and is
        // saved by the superclass.
        if(vb instanceof InternalValueBinding) {
            setValueBinding("value", null);
        }
        return super.saveState(context);
    }
    
    @Override
    public void restoreState(FacesContext context, Object _state) {
        super.restoreState(context, _state);
    }
    
    /**
     * Tied to one column rather than to a row. Its reads and writes follow the model's current
     * row, so the same instance gives different results as the row changes.
     */
    private class InternalValueBinding extends ValueBinding implements StateHolder {
        private boolean _isTransient;
        private UIViewColumn _column;

        public InternalValueBinding(UIViewColumn col) {
            _column = col;
        }
        
        @Override
        public Class getType(FacesContext context) throws EvaluationException, PropertyNotFoundException {
            return Boolean.class;
        }

        @Override
        public Object getValue(FacesContext context) throws EvaluationException, PropertyNotFoundException {
            DataModel dataModel = _column.getDataModel();
            if(dataModel!=null && dataModel instanceof TabularDataModel) {
                TabularDataModel model = (TabularDataModel)dataModel;
                String docId = model.getRowId();
                // Null is returned when the model is not tabular or the current row has no id.
                // Otherwise the result is whether that id is already selected.
                if(StringUtil.isNotEmpty(docId)) {
                    return model.isSelectedId(docId);
                }
            }
            return null;
        }
        
        @Override
        public boolean isReadOnly(FacesContext context) throws EvaluationException, PropertyNotFoundException {
            return false;
        }

        @Override
        public void setValue(FacesContext context, Object value) throws EvaluationException, PropertyNotFoundException {
            DataModel dataModel = _column.getDataModel();
            if(dataModel!=null && dataModel instanceof TabularDataModel) {
                TabularDataModel model = (TabularDataModel)dataModel;
                // Selection is only ever added here. A Boolean false leaves the model's selected
                // ids unchanged, while true adds the current row id.
                if(value instanceof Boolean) {
                	boolean valueAsBoolean = value==null ? false : ((Boolean)value).booleanValue();
                	if(valueAsBoolean) {
                		String docId = model.getRowId();
                		model.addSelectedId(docId);
                	}
                } else if(useCustomHtmlValue()) {
                	if(value!=null && StringUtil.isNotEmpty(value.toString()) && StringUtil.isTrueValue(value.toString())) {
	                    String docId = model.getRowId();
	                    model.addSelectedId(docId);
                	}
                } else {
                	// In this branch the submitted value itself is taken as the id to select,
                	// unless it is empty or a false value.
                	if(value!=null && StringUtil.isNotEmpty(value.toString()) && !StringUtil.isFalseValue(value.toString())) {
                		model.addSelectedId((String)value);
                	}
                }
            }
        }

        @SuppressWarnings("unused")
        public boolean isTransient() {
            return _isTransient;
        }
        
        @SuppressWarnings("unused")
        public void setTransient(boolean isTransient) {
            _isTransient = isTransient;
        }
        
        public Object saveState(FacesContext context) {
            Object[] state = new Object[1];
            // Only the column's restore id is saved; restoreState finds the column again through
            // that id.
            state[0] = FacesUtil.getRestoreId(context, _column);
            return state;
        }
        public void restoreState(FacesContext context, Object value) {
            Object[] state = (Object[])value;
            _column = (UIViewColumn)FacesUtil.findRestoreComponent(context, (String)state[0]);
        }
    }

}
