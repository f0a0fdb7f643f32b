/*
 * Panel that may hold data sources and a readonly flag. Each data source, whether added or
 * restored, is pointed back at this panel through setComponent. While the page is loaded,
 * buildContents has the builder build the declared children under the panel, between two empty
 * init hooks. The readonly flag and the list of data sources are kept in the saved state.
 */
package com.ibm.xsp.component;

import com.ibm.xsp.model.DataSource;
import com.ibm.xsp.page.FacesComponentBuilder;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.FacesException;
import javax.faces.component.UIPanel;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Panel that can hold data sources and turn the controls inside it read-only.
 */
public class UIPanelEx extends UIPanel implements FacesComponent {

	private Boolean readonly;
	private List<DataSource> data;

	/**
	 * A local flag wins; otherwise the bound value is used, and a missing binding or a null result
	 * means false.
	 */
	public boolean isReadonly() {
		if(readonly!=null) return readonly.booleanValue();
		ValueBinding vb = getValueBinding("readonly"); //$NON-NLS-1$
		Boolean b = vb!=null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return b!=null && b.booleanValue();
	}
	public void setReadonly(boolean readonly) {
		this.readonly = Boolean.valueOf(readonly);
	}

	public List<DataSource> getData() {
		return data;
	}
	/**
	 * The list is created on the first add, so getData returns null until a data source is added.
	 */
	public void addData(DataSource ds) {
		if(data==null) {
			data = new ArrayList<DataSource>();
		}
		ds.setComponent(this);
		data.add(ds);
	}

	// The page builds the declared contents; a panel making its own children overrides buildContents.
	public void initBeforeContents(FacesContext context) throws FacesException {
	}
	public void buildContents(FacesContext context, FacesComponentBuilder builder) throws FacesException {
		builder.buildAll(context, this, true);
	}
	public void initAfterContents(FacesContext context) throws FacesException {
	}

	@Override
	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), readonly, StateHolderUtil.saveList(context, data) };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		readonly = (Boolean)values[1];
		data = StateHolderUtil.<DataSource>restoreList(context, this, values[2]);
		// Restored sources get setComponent again, as addData does for new ones.
		if(data!=null) {
			for(DataSource ds : data) {
				ds.setComponent(this);
			}
		}
	}
}
