/*
 * Tabbed container control that adds style classes, a refresh id, a role and two boolean
 * partial-processing flags to its UITabbedPanel base, each resolving from a local value before a
 * same-named binding. getSelectedTabPanel picks the child tab to show by scanning the children for
 * rendered XspTabPanel instances and matching the id from getSelectedTab. The eight-slot state
 * array keeps the local values, including whether each flag was ever set.
 */
package com.ibm.xsp.component.xp;

import com.ibm.xsp.complex.Attr;
import com.ibm.xsp.component.FacesAttrsObject;
import com.ibm.xsp.component.UITabbedPanel;
import com.ibm.xsp.util.StateHolderUtil;

import java.util.ArrayList;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * Control of the page markup; each property is set directly or through a value binding of
 * the same name.
 */
public class XspTabbedPanel extends UITabbedPanel implements FacesAttrsObject {

	public static final String COMPONENT_TYPE = "com.ibm.xsp.TabbedPanel"; //$NON-NLS-1$
	public static final String RENDERER_TYPE = "com.ibm.xsp.TabbedPanel"; //$NON-NLS-1$

	private String containerStyleClass;
	private String outerStyleClass;
	private String refreshId;
	private String role;
	/**
	 * Boxed so that null can mean not set locally, letting the binding or the false default apply.
	 */
	private Boolean partialExecute;
	private Boolean partialRefresh;
	private List<Attr> attrs;

	public XspTabbedPanel() {
		setRendererType(RENDERER_TYPE);
	}

	public String getContainerStyleClass() {
		if (containerStyleClass != null) return containerStyleClass;
		ValueBinding vb = getValueBinding("containerStyleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setContainerStyleClass(String containerStyleClass) {
		this.containerStyleClass = containerStyleClass;
	}
	public String getOuterStyleClass() {
		if (outerStyleClass != null) return outerStyleClass;
		ValueBinding vb = getValueBinding("outerStyleClass"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setOuterStyleClass(String outerStyleClass) {
		this.outerStyleClass = outerStyleClass;
	}
	public String getRefreshId() {
		if (refreshId != null) return refreshId;
		ValueBinding vb = getValueBinding("refreshId"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRefreshId(String refreshId) {
		this.refreshId = refreshId;
	}
	public String getRole() {
		if (role != null) return role;
		ValueBinding vb = getValueBinding("role"); //$NON-NLS-1$
		return vb != null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public boolean isPartialExecute() {
		// A local value wins. Otherwise a missing binding, or one that evaluates to null, gives
		// false; a binding yielding Boolean.TRUE gives true.
		if (partialExecute != null) return partialExecute.booleanValue();
		ValueBinding vb = getValueBinding("partialExecute"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return v != null ? v.booleanValue() : false;
	}
	public void setPartialExecute(boolean partialExecute) {
		// Any call stores a non-null Boolean, so after setPartialExecute(false) the binding is no
		// longer consulted.
		this.partialExecute = Boolean.valueOf(partialExecute);
	}
	public boolean isPartialRefresh() {
		if (partialRefresh != null) return partialRefresh.booleanValue();
		ValueBinding vb = getValueBinding("partialRefresh"); //$NON-NLS-1$
		Boolean v = vb != null ? (Boolean)vb.getValue(getFacesContext()) : null;
		return v != null ? v.booleanValue() : false;
	}
	public void setPartialRefresh(boolean partialRefresh) {
		this.partialRefresh = Boolean.valueOf(partialRefresh);
	}

	public List<Attr> getAttrs() {
		return attrs;
	}
	public void setAttrs(List<Attr> attrs) {
		this.attrs = attrs;
	}
	public void addAttr(Attr attr) {
		if (attrs == null) attrs = new ArrayList<Attr>();
		attrs.add(attr);
	}

	@Override
	public Object saveState(FacesContext context) {
		// The Boolean fields are saved as they are, so an unset null survives the round trip and
		// the binding still applies after restore.
		return new Object[] { super.saveState(context), containerStyleClass, outerStyleClass, refreshId, role, partialExecute, partialRefresh, StateHolderUtil.saveList(context, attrs) };
	}

	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		containerStyleClass = (String)values[1];
		outerStyleClass = (String)values[2];
		refreshId = (String)values[3];
		role = (String)values[4];
		partialExecute = (Boolean)values[5];
		partialRefresh = (Boolean)values[6];
		attrs = StateHolderUtil.<Attr>restoreList(context, this, values[7]);
	}

	/** The tab shown: the one named by selectedTab, else the first rendered tab. */
	public XspTabPanel getSelectedTabPanel() {
		String id = getSelectedTab();
		XspTabPanel first = null;
		// The loop continues after remembering the first rendered tab, because a later tab may
		// match the id. With children A (not rendered), B and C, id "C" returns C, id "A" returns
		// B because A is skipped, and with no rendered tab the result is null.
		for(Object c : getChildren()) {
			if(c instanceof XspTabPanel && ((XspTabPanel)c).isRendered()) {
				XspTabPanel tab = (XspTabPanel)c;
				// A null id matches no tab, so the first rendered tab is returned.
				if(id!=null && id.equals(tab.getId())) {
					return tab;
				}
				if(first==null) {
					first = tab;
				}
			}
		}
		return first;
	}
}
