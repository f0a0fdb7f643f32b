/*
 * Carries the action and target page of a pager click; both are 0 until set.
 */
package com.ibm.xsp.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

/**
 * Click on a pager: action 1 first, 2 previous, 3 next, 4 last, 5 the page given.
 */
public class PagerEvent extends FacesEvent {

	private static final long serialVersionUID = 1L;

	private int action;
	private int page;

	public PagerEvent(UIComponent component) {
		super(component);
	}

	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}

	@Override
	public boolean isAppropriateListener(FacesListener listener) {
		return false;
	}
	@Override
	public void processListener(FacesListener listener) {
	}
}
