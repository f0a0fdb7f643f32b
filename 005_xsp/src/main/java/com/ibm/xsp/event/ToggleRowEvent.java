/*
 * Carries the row position, the expand flag and a client id for a twistie click; position and
 * clientID are null and expand is false until set.
 */
package com.ibm.xsp.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

/**
 * Click on the twistie of a category row: expands or collapses the row at a position ("1.2").
 */
public class ToggleRowEvent extends FacesEvent {

	private static final long serialVersionUID = 1L;

	private String position;
	private boolean expand;
	private String clientID;

	public ToggleRowEvent(UIComponent component) {
		super(component);
	}

	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public boolean isExpand() {
		return expand;
	}
	public void setExpand(boolean expand) {
		this.expand = expand;
	}
	public String getClientID() {
		return clientID;
	}
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	@Override
	public boolean isAppropriateListener(FacesListener listener) {
		return false;
	}
	@Override
	public void processListener(FacesListener listener) {
	}
}
