package com.ibm.xsp.component;

import java.util.Iterator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Repeat control: renders its children once per row; removeRepeat drops the repeat markup
 * around the rows.
 */
public class UIDataIterator extends UIDataEx {

	public static final String RENDERER_TYPE = "com.ibm.xsp.Repeat"; //$NON-NLS-1$

	private Boolean removeRepeat;

	public UIDataIterator() {
		setRendererType(RENDERER_TYPE);
	}

	/** The rows are rendered by the renderer (IteratorRenderer.encodeChildren). */
	@Override
	public boolean getRendersChildren() {
		return true;
	}

	/**
	 * UIData makes the client ids of its columns' descendants follow the row; the children of a
	 * repeat stand directly under it.
	 */
	@Override
	public void setRowIndex(int rowIndex) {
		super.setRowIndex(rowIndex);
		resetClientIds(this);
	}
	private static void resetClientIds(UIComponent component) {
		for(Iterator<?> it=component.getFacetsAndChildren(); it.hasNext(); ) {
			UIComponent c = (UIComponent)it.next();
			c.setId(c.getId());
			resetClientIds(c);
		}
	}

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
