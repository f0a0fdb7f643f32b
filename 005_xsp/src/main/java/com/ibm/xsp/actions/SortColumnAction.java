/*
 * Resorts a tabular view by one column. The action climbs from its owning component to the nearest
 * UIData, takes that table's data model as a TabularDataModel and calls setResortOrder with the
 * column and sort type. The column must be non-empty and the type must be ascending, descending or
 * toggle; otherwise invoke throws before any sort happens. When the model has a category filter,
 * only a categorized column is resorted. Property getters prefer directly set values and fall back
 * to value bindings evaluated on each call.
 */
package com.ibm.xsp.actions;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.binding.MethodBindingEx;
import com.ibm.xsp.component.UIDataEx;
import com.ibm.xsp.exception.EvaluationExceptionEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.model.TabularDataModel;

import javax.faces.component.UIComponent;
import javax.faces.component.UIData;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;
import javax.faces.el.ValueBinding;

/**
 * Sort a column
 */
public class SortColumnAction extends MethodBindingEx {
	private String		_type;
	private String		_column;
	
   	public SortColumnAction() {
	}

    /**
     * Property getter for the sort type; it is separate from getType(FacesContext), which gives
     * the binding's return type.
     */
    public String getType() {
    	if(_type==null){
    		ValueBinding vb = getValueBinding("type"); //$NON-NLS-1$
    		if(vb!=null) {
    			return (String)vb.getValue(FacesContext.getCurrentInstance());
    		}
    	}
        return _type;
    }
    public void setType(String type) {
        _type = type;
    }

    public String getColumn() {
    	if(_column==null){
    		ValueBinding vb = getValueBinding("column"); //$NON-NLS-1$
    		if(vb!=null) {
    			return (String)vb.getValue(FacesContext.getCurrentInstance());
    		}
    	}
        return _column;
    }
    public void setColumn(String column) {
        _column = column;
    }
	
	/**
	 * Slots 1 and 2 hold type and column after the superclass state in slot 0, matching
	 * restoreState.
	 */
	public Object saveState(FacesContext context) {
		Object[] state = new Object[3];
		state[0] = super.saveState(context);
		state[1] = _type;                      
		state[2] = _column;
		return state;              
	}
	
	public void restoreState(FacesContext context, Object value) {
		Object[] values = (Object[])value;
		super.restoreState(context,values[0]);
		_type = (String)values[1];
		_column = (String)values[2];
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Method binding function
	//////////////////////////////////////////////////////////////////////////

	public Object invoke(FacesContext context, Object args[]) throws EvaluationException, MethodNotFoundException {
        TabularDataModel dataModel = getSortableDataModel();
        if(dataModel==null){
        	String message = ResourceHandler.getString("SortColumn.Unabletoexecutesetvaluesimpleacti"); //$NON-NLS-1$
        	throw new EvaluationExceptionEx(message,this);
        }
        
        String column = getColumn();
        if(StringUtil.isEmpty(column)) {
        	String message = ResourceHandler.getString("SortColumn.Unabletoexecutesetvaluesimpleacti.1"); //$NON-NLS-1$
        	throw new EvaluationExceptionEx(message,this);
        }
        
        String type = getType();
        // A null type fails this check too, so a missing type is reported as invalid rather than
        // given a default.
        if(!isValidType(type)) {
        	String message = ResourceHandler.getString("SortColumn.Invalidsorttype0"); //$NON-NLS-1$
        	message = StringUtil.format(message,type);
        	throw new EvaluationExceptionEx(message,this);
        }
        
        // If a category filter is applied, then only sort a categorized column
        boolean filteredView  = dataModel.hasCategoryFilter();
        boolean catColumn = dataModel.isColumnCategorized(column);
        
        // Example: with a category filter active, sorting a column that is not categorized skips
        // setResortOrder and returns null without an error.
        if(!filteredView || (filteredView && catColumn)) {
	        dataModel.setResortOrder(column,type);
        }
        return null;
	}
	
	public Class getType(FacesContext context) throws MethodNotFoundException {
    	return Void.class;
	}

	/**
	 * Comparison is exact and case-sensitive, so "Ascending" is rejected.
	 */
	private boolean isValidType(String type) {
		if("ascending".equals(type)) return true;
		if("descending".equals(type)) return true;
		if("toggle".equals(type)) return true;
		return false;
	}
	
	private TabularDataModel getSortableDataModel() {
		UIComponent component = getComponent();
	    UIDataEx data = (UIDataEx) findDataTable(component);
	    return data==null ? null : (TabularDataModel)data.getDataModel();
	}

	/**
	 * Walks up the parent chain and returns the first UIData found; reaching the view root or a
	 * null parent ends the search with null.
	 */
	private UIData findDataTable(UIComponent component) {
		if(component==null) return null;
		if(component instanceof UIData) {
			return (UIData)component;
		}
		if(component instanceof UIViewRoot) {
			return null;
		}
		return findDataTable(component.getParent());
	}
}
