/*
 * Keeps the id of the selected tab, either set locally or read from a "selectedTab" binding, and
 * changes it when a TabChangeEvent queued on this panel is broadcast. The event matches no
 * listener, so the switch happens only in this panel's broadcast, before the superclass handles
 * the event.
 */
package com.ibm.xsp.component;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;
import javax.faces.event.PhaseId;

/**
 * Tabbed panel: its children are the tabs, and selectedTab holds the id of the tab shown.
 */
public class UITabbedPanel extends UIPanelEx {

	/** Queued when the user picks another tab; selects it when broadcast. */
	public static class TabChangeEvent extends FacesEvent {
		private static final long serialVersionUID = 1L;
		private final String tabId;
		public TabChangeEvent(UIComponent component, String tabId) {
			super(component);
			this.tabId = tabId;
			setPhaseId(PhaseId.APPLY_REQUEST_VALUES);
		}
		public String getTabId() {
			return tabId;
		}
		@Override
		public boolean isAppropriateListener(FacesListener listener) {
			// No listener accepts this event, so it acts only through the panel's broadcast.
			return false;
		}
		@Override
		public void processListener(FacesListener listener) {
		}
	}

	private String selectedTab;

	public String getSelectedTab() {
		// A local id wins over the binding; null is returned when neither is set.
		if(selectedTab!=null) return selectedTab;
		ValueBinding vb = getValueBinding("selectedTab"); //$NON-NLS-1$
		return vb!=null ? (String)vb.getValue(getFacesContext()) : null;
	}
	public void setSelectedTab(String selectedTab) {
		this.selectedTab = selectedTab;
	}

	@Override
	public void broadcast(FacesEvent event) throws AbortProcessingException {
		if(event instanceof TabChangeEvent) {
			// This stores the id as the local value, which from then on hides any selectedTab
			// binding. An event carrying a null id lets the binding show again.
			setSelectedTab(((TabChangeEvent)event).getTabId());
		}
		super.broadcast(event);
	}

	@Override
	public Object saveState(FacesContext context) {
		// restoreState reads index 0 as the super state and index 1 as selectedTab.
		return new Object[] { super.saveState(context), selectedTab };
	}
	@Override
	public void restoreState(FacesContext context, Object state) {
		Object[] values = (Object[])state;
		super.restoreState(context, values[0]);
		selectedTab = (String)values[1];
	}
}
