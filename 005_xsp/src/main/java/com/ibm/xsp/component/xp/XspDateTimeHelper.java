/*
 * Holds three string properties of the date-time helper control: the clickable time increment, the
 * visible increment and the visible range. Each is read from its local field first, then from the
 * value binding of the same name, and is null when neither is set. saveState packs the inherited
 * state at index 0 and the three fields after it, and restoreState reads the same indices back, so
 * the two methods must change together.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIDateTimeHelper;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspDateTimeHelper extends UIDateTimeHelper {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.DateTimeHelper"; //$NON-NLS-1$

	private String timeClickableIncrement;
	private String timeVisibleIncrement;
	private String timeVisibleRange;

	/**
	 * A binding whose value is not a String makes this cast throw ClassCastException; the same
	 * holds for the other two getters.
	 */
	public String getTimeClickableIncrement() {
		if (timeClickableIncrement != null) return timeClickableIncrement;
		ValueBinding vb = getValueBinding("timeClickableIncrement"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTimeClickableIncrement(String timeClickableIncrement) {
		this.timeClickableIncrement = timeClickableIncrement;
	}
	public String getTimeVisibleIncrement() {
		if (timeVisibleIncrement != null) return timeVisibleIncrement;
		ValueBinding vb = getValueBinding("timeVisibleIncrement"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTimeVisibleIncrement(String timeVisibleIncrement) {
		this.timeVisibleIncrement = timeVisibleIncrement;
	}
	public String getTimeVisibleRange() {
		if (timeVisibleRange != null) return timeVisibleRange;
		ValueBinding vb = getValueBinding("timeVisibleRange"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setTimeVisibleRange(String timeVisibleRange) {
		this.timeVisibleRange = timeVisibleRange;
	}

	@Override
	public Object saveState(FacesContext context) {
		// This order fixes the indices: 1 is the clickable increment, 2 the visible increment and
		// 3 the visible range.
		return new Object[] { super.saveState(context), timeClickableIncrement, timeVisibleIncrement, timeVisibleRange };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		// Index 0 goes to the superclass first, so its state is restored before these fields are
		// read.
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		timeClickableIncrement = (String)values[1];
		timeVisibleIncrement = (String)values[2];
		timeVisibleRange = (String)values[3];
	}
}
