/*
 * Panel with one extra property, panelPosition, read from its local field or else from the value
 * binding of the same name, and kept across requests by storing it after the parent's saved state.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.component.UIPanelEx;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspViewTitle extends UIPanelEx {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.ViewTitle"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.ViewTitle"; //$NON-NLS-1$

	private String panelPosition;

	public XspViewTitle() {
		setRendererType(RENDERER_TYPE);
	}

	public String getPanelPosition() {
		if (panelPosition != null) return panelPosition;
		ValueBinding vb = getValueBinding("panelPosition"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setPanelPosition(String panelPosition) {
		this.panelPosition = panelPosition;
	}

	@Override
	public Object saveState(FacesContext context) {
		// Index 0 holds the parent state and index 1 panelPosition; restoreState reads them back
		// by the same positions.
		return new Object[] { super.saveState(context), panelPosition };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		panelPosition = (String)values[1];
	}
}
