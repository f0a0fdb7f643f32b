/*
 * Publishes a column value from the current row of the nearest enclosing view panel. invoke climbs
 * the component tree from the action's component to a UIViewPanel and reads the row its data model
 * currently points at. It looks the column up either as a ViewRowData column or as a map key. It
 * then delegates to ComponentPublishPropertyAction.generatePublishEvent to build the script call,
 * so the result depends on the row the model is positioned on when the action runs.
 */
package com.ibm.xsp.actions.client;

import com.ibm.commons.util.StringUtil;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.component.UIViewPanel;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.model.ViewRowData;

import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.MethodNotFoundException;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;

/**
 * A client action that publishes a property from the current 
 * row in a view panel.
 * <p>
 * The <code>columnName</code> attribute identifies the bound
 * property in the current row of the enclosing view panel. The value
 * is converted according to the type and then published.
 * </p>
 */
public class ComponentPublishViewColumnAction extends AbstractClientSimpleAction {
	
    private String _name;
    private String _columnName;
    private String _type;

    /**
     * Field first, then the "name" binding, evaluated on each call and never cached. The other two
     * getters follow the same pattern.
     */
    public String getName() {
        if(_name==null) {
            ValueBinding vb = getValueBinding("name");
            if(vb!=null) {
                return (String)vb.getValue(FacesContext.getCurrentInstance());
            }
        }
        return _name;
    }
    public void setName(String name) {
        this._name = name;
    }

    public String getColumnName() {
        if(_columnName==null) {
            ValueBinding vb = getValueBinding("columnName");
            if(vb!=null) {
                return (String)vb.getValue(FacesContext.getCurrentInstance());
            }
        }
        return _columnName;
    }
    public void setColumnName(String columnName) {
        this._columnName= columnName;
    }

    public String getType() {
        if(_type==null) {
            ValueBinding vb = getValueBinding("type");
            if(vb!=null) {
                return (String)vb.getValue(FacesContext.getCurrentInstance());
            }
        }
        return _type;
    }
    public void setType(String type) {
        this._type = type;
    }

    @Override
    public Object saveState(FacesContext context) {
        // Slots must match restoreState: 0 is the super state, 1 the name, 2 the column name and 3
        // the type.
        Object[] state = new Object[4];
        state[0] = super.saveState(context);
        state[1] = _name;
        state[2] = _columnName;
        state[3] = _type;
        return state;
    }
    @Override
    public void restoreState(FacesContext context, Object value) {
        Object[] values = (Object[]) value;
        super.restoreState(context, values[0]);
        _name = (String) values[1];
        _columnName = (String) values[2];
        _type = (String) values[3];
    }

    public Object invoke(FacesContext context, Object[] params)	throws EvaluationException, MethodNotFoundException {
		StringBuilder b = new StringBuilder(256);
		String name = getName();
		
		// columnName
		String columnName = getColumnName();
		
		// Get the view panel 
		UIViewPanel vp = getViewPanel(getComponent());
		// getViewPanel throws when no panel encloses the component, so vp cannot be null here.
		DataModel dm = vp.getDataModel();
		// The action supplies no row index of its own; it takes whatever row the data model is on.
		Object rowData = dm.getRowData();
		Object value;
		// Two row shapes are supported: view rows, read by column name, and maps keyed by the
		// column name. Any other row type is an error.
		if(rowData instanceof ViewRowData) {
			ViewRowData data = (ViewRowData)rowData;
			value = data.getColumnValue(columnName);
		} else if(rowData instanceof Map) {
			value = ((Map)rowData).get(columnName);
		} else {
			// Error
			throw new FacesExceptionEx(StringUtil.format(ResourceHandler.getString("ComponentPublishViewColumnAction.Thedatasourcedoesnotsupportnamedc"),new Object[0]));			
		}
		
		// Generate the publish method
		String type = getType();
		// Type conversion, JSON output and the closing type argument are shared with the property
		// action.
		ComponentPublishPropertyAction.generatePublishEvent(b,name,value,type);
		return b.toString();
    }

    /**
     * Get the view panel for the given component.
     */
	public static UIViewPanel getViewPanel(UIComponent component) {
		// The walk starts at the component itself, so a panel that is the component is returned at
		// once.
		UIComponent c = component;
		while(c!=null) {
			if(c instanceof UIViewPanel) {
				return (UIViewPanel)c;
			}
			c = c.getParent();
		}
		// Reached once the walk passes the root, whose parent is null.
		throw new EvaluationException(StringUtil.format(ResourceHandler.getString("ComponentPublishViewColumnAction.Thepublishviewcolumnsimpleactioni"),new Object[0]));
	}
}
