package com.ibm.xsp.component;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Repeat control: renders its children once per row; removeRepeat drops the repeat markup
 * around the rows.
 */
public class UIDataIterator extends UIDataEx {

	private Boolean removeRepeat;

	public boolean isRemoveRepeat() {
		if(removeRepeat!=null) return removeRepeat.booleanValue();
		ValueBinding vb = getValueBinding("removeRepeat"); //$NON-NLS-1$
		Boolean b = vb!=null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return b!=null && b.booleanValue();
	}
	public void setRemoveRepeat(boolean removeRepeat) {
		this.removeRepeat = Boolean.valueOf(removeRepeat);
	}

	@Override
	public Object saveState(FacesContext context) {
		return new Object[] { super.saveState(context), removeRepeat };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		removeRepeat = (Boolean)values[1];
	}
}
