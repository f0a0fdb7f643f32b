/*
 * Publishes a named value, or one row of it, as variables while a component is processed. The
 * value comes from an explicit setValue or the "value" binding, and the row index from setRowIndex
 * or the "rowIndex" binding. pushData publishes var and indexVar through the context's
 * DataPublisher, and popData removes indexVar from the request map. When no var is set and the
 * value is an XPath binding, they push and pop an XPath context instead. Row access goes through a
 * DataModel that is built lazily by the application. That model is left out of the saved state and
 * rebuilt on first use after a restore.
 */
package com.ibm.xsp.model;

import com.ibm.commons.xml.xpath.XPathException;
import com.ibm.xsp.FacesExceptionEx;
import com.ibm.xsp.application.ApplicationEx;
import com.ibm.xsp.binding.xpath.XPathValueBinding;
import com.ibm.xsp.complex.ValueBindingObjectImpl;
import com.ibm.xsp.context.FacesContextEx;
import com.ibm.xsp.extsn.ResourceHandler;
import com.ibm.xsp.util.DataPublisher;
import com.ibm.xsp.util.DataPublisher.ShadowedObject;
import com.ibm.xsp.util.FacesUtil;

import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;

public class DataContextImpl extends ValueBindingObjectImpl implements DataContext {
	
	private String _var;
	private Object _value;
	private int _rowIndex;
	private boolean _rowIndex_set;
	private String _indexVar;
	/**
	 * Defaults to "view"; in this class it is only stored, returned and saved.
	 */
	private String _scope = "view";
	private transient DataModel _dataModel;

	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#getVars()
	 */
	public String[] getVars() {
		String var = getVar();
		String indexVar = getIndexVar();
		// Empty or null names are skipped. For example, var "row" with indexVar "" gives {"row"},
		// and both unset gives an empty array.
		if ( (var != null && !var.equals("")) && (indexVar != null && !indexVar.equals("")) ) {
			return new String[]{var,indexVar};
		}
		if ( var != null && !var.equals("") ) { return new String[]{var}; }
		if ( indexVar != null && !indexVar.equals("") ) { return new String[]{indexVar}; }
		return new String[0];
	}	

	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#isReadOnly()
	 */
	public boolean isReadOnly() {
		ValueBinding vb = getValueBinding("value");
		// With no "value" binding the context counts as read-only, even if a value was set
		// directly.
		return vb == null ? true : vb.isReadOnly(getFacesContext());
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#getVar()
	 */
	public String getVar() {
		return _var;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#setVar(java.lang.String)
	 */
	public void setVar(String var) {
		// Trimming means " row " is published as "row".
		_var = var == null ? null : var.trim();
	}

	public String getScope() { 
		return _scope; 
	}
	
	public void setScope(String scope) { 
		_scope = scope; 
	}

	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#getValue()
	 */
	public Object getValue() {
		// A value set directly takes precedence over the "value" binding.
		if ( _value != null ) {
			return _value;
		}
		ValueBinding vb = getValueBinding("value");		
		if ( vb != null ) {
			return vb.getValue( getFacesContext() );
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#setValue(java.lang.Object)
	 */
	public void setValue(Object value) {
		_value = value;
	}

	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#getIndexVar()
	 */
	public String getIndexVar() {
		return _indexVar;
	}	
	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#setIndexVar(java.lang.String)
	 */
	public void setIndexVar(String indexVar) {
		_indexVar = indexVar == null ? null : indexVar.trim();
	}

	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#getRowCount()
	 */
	public int getRowCount() {
		return getDataModel().getRowCount();
	}

	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#getRowData()
	 */
	public Object getRowData() {
		int rowIndex = getRowIndex();
		// Returns null for an index of -1, when no index is known, and for an index at or beyond
		// the row count. A valid index also moves the shared data model's current row.
		if (rowIndex < 0) 
			return null;
		DataModel dataModel = getDataModel();
		if (rowIndex < dataModel.getRowCount()) {
			dataModel.setRowIndex(rowIndex);
			return dataModel.getRowData();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#getRowIndex()
	 */
	public int getRowIndex() {
		// Precedence is an explicit setRowIndex, then the "rowIndex" binding, then -1. The binding
		// must yield an Integer or null.
		if (_rowIndex_set) {
			return _rowIndex;
		}
		ValueBinding valueBinding = getValueBinding("rowIndex");
		if (valueBinding != null) {
			FacesContext context = getFacesContext();
			Object value = valueBinding.getValue(context);
			if (value != null) {
				return ((Integer) value).intValue();
			}
		}
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#setRowIndex(int)
	 */
	public void setRowIndex(int rowIndex) {
		_rowIndex = rowIndex;
		_rowIndex_set = true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#pushData(javax.faces.context.FacesContext, javax.faces.component.UIComponent, java.util.Map, java.util.List)
	 */
	public void pushData(FacesContext context, UIComponent component, Map<String,Object> requestMap, List<ShadowedObject> shadowedData) throws FacesExceptionEx {
		String indexVar = getIndexVar();
		String var = getVar();
		DataPublisher dataPublisher = ((FacesContextEx)context).getDataPublisher();
		if (indexVar != null) {
			// The index is published even if it is -1 because no row index exists.
			dataPublisher.pushObject(shadowedData,indexVar,getRowIndex());
		}
		if (var != null) {
			// With a set or bound row index, var holds just that row's data; otherwise it holds
			// the whole value.
			if (isRowIndexSet()) {
				dataPublisher.pushObject(shadowedData,var,getRowData());
			} else {
				dataPublisher.pushObject(shadowedData,var,getValue());
			}
		} else {
			ValueBinding vb = getValueBinding("value");
			if (vb instanceof XPathValueBinding) {
				XPathValueBinding xpathVB;
				try {
					xpathVB = (XPathValueBinding)vb;
					if (xpathVB.supportsXPathContext(context)) {
						xpathVB.pushXPathContext(context);
					}
				} 
				catch (XPathException xe) {
					String message = ResourceHandler.getString("DataContextImpl.UnabletopushXPathcontext");
					// A push failure aborts with an exception, while the matching pop failure in
					// popData is only reported as a message.
					throw new FacesExceptionEx( message, xe );
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.xsp.model.DataContext#popData(javax.faces.context.FacesContext, javax.faces.component.UIComponent, java.util.Map)
	 */
	public void popData(FacesContext context, UIComponent component, Map<String,Object> requestMap) throws FacesExceptionEx {
		String indexVar = getIndexVar();
		if (indexVar != null) {
			requestMap.remove(indexVar);
		}
		String var = getVar();
		if (var == null) {
			ValueBinding vb = getValueBinding("value");
			if (vb instanceof XPathValueBinding) {
				XPathValueBinding xpathVB;
				try {
					xpathVB = (XPathValueBinding)vb;
					if (xpathVB.supportsXPathContext(context)) {
						xpathVB.popXPathContext(context);
					}
				} 
				catch (XPathException xe) {
					String summary = ResourceHandler.getString("DataContextImpl.UnabletopopXPathcontext");
					// The pop error is attached to the component as a message, so processing
					// continues.
					FacesUtil.addMessage( context, component, summary, xe );
				}
			}			
		}
	}

	@Override
	public Object saveState(FacesContext context) {
		// A transient context saves nothing, and restoreState skips it the same way, so the two
		// stay consistent.
		if (isTransient()) {
			return null;
		}
		// Slot order 0–6 must match the indexes read in restoreState.
		Object[] state = new Object[7];
		state[0] = _var;
		state[1] = _value;
		state[2] = _rowIndex;
		state[3] = _rowIndex_set;
		state[4] = _indexVar;
		state[5] = super.saveState(context);
		state[6] = _scope;
		return state;
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		if (isTransient()) {
			return;
		}
		Object[] values = (Object[])state;
		_var = (String)values[0];
		_value = values[1];
		// The casts rely on saveState having boxed the int and boolean into Integer and Boolean at
		// the same slots.
		_rowIndex  = ((Integer)values[2]).intValue();
		_rowIndex_set = ((Boolean)values[3]).booleanValue();
		_indexVar = (String)values[4];
		super.restoreState(context, values[5] );
		_scope = (String)values[6];
	}

	protected DataModel getDataModel() {
		// The model is cached after the first call and wraps whatever getValue returned then. A
		// later setValue does not rebuild it unless the cache is empty, as after a restore.
		if ( _dataModel == null ) {
			Object value = getValue();
			ApplicationEx applicationEx = ((ApplicationEx)getFacesContext().getApplication());
			_dataModel = applicationEx.createDataModel(value);
		}
		return _dataModel;
	}
	protected boolean isRowIndexSet() {
		// A "rowIndex" binding counts as set even if it later evaluates to null.
		if ( _rowIndex_set ) {
			return true;
		}
		ValueBinding vb = getValueBinding("rowIndex");
		if (vb != null) {
			return true;
		}
		return false;
	}	
}
