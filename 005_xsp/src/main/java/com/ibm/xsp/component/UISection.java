/*
 * Section panel whose closed state and expanded and collapsed images come from local values or
 * bindings. isClosed reads the initClosed binding only while no local value is set. setClosed and
 * setInitClosed both write the same field, so once either is called the binding no longer applies.
 * The local values are saved with the panel's state.
 */
package com.ibm.xsp.component;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Collapsible section; the closed state is posted back by the client.
 */
public class UISection extends UIPanelEx {

	private Boolean closed;
	private String expandedImage;
	private String collapsedImage;

	/**
	 * For example, with no local value and initClosed bound to true, this returns true; after
	 * setClosed(false) it returns false whatever the binding gives.
	 */
	public boolean isClosed() {
		if(closed!=null) return closed.booleanValue();
		ValueBinding vb = getValueBinding("initClosed"); //$NON-NLS-1$
		Boolean b = vb!=null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return b!=null && b.booleanValue();
	}
	public void setClosed(boolean closed) {
		this.closed = Boolean.valueOf(closed);
	}
	public void setInitClosed(boolean initClosed) {
		this.closed = Boolean.valueOf(initClosed);
	}
	public String getExpandedImage() {
		return text("expandedImage", expandedImage); //$NON-NLS-1$
	}
	public void setExpandedImage(String expandedImage) {
		this.expandedImage = expandedImage;
	}
	public String getCollapsedImage() {
		return text("collapsedImage", collapsedImage); //$NON-NLS-1$
	}
	public void setCollapsedImage(String collapsedImage) {
		this.collapsedImage = collapsedImage;
	}
	private String text(String name, String local) {
		if(local!=null) return local;
		ValueBinding vb = getValueBinding(name);
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}

	@Override
	public Object saveState(FacesContext context) {
		// restoreState reads the values back by these same positions.
		return new Object[] { super.saveState(context), closed, expandedImage, collapsedImage };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		closed = (Boolean)values[1];
		expandedImage = (String)values[2];
		collapsedImage = (String)values[3];
	}
}
