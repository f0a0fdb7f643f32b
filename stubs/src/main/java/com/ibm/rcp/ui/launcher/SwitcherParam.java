// Stand-in for the desktop client platform: what the switcher should show.
package com.ibm.rcp.ui.launcher;

import org.eclipse.ui.IWorkbenchWindow;

public class SwitcherParam {
	private final IWorkbenchWindow window;
	private String viewId;
	private String secondaryId;
	private String title;
	private String personalityId;
	private String perspectiveId;
	private int mode;
	private Object input;

	public SwitcherParam(IWorkbenchWindow window) {
		this.window = window;
	}

	public void setViewId(String viewId) { this.viewId = viewId; }
	public void setSecondaryId(String secondaryId) { this.secondaryId = secondaryId; }
	public void setTitle(String title) { this.title = title; }
	public void setPersonalityId(String personalityId) { this.personalityId = personalityId; }
	public void setPerspectiveId(String perspectiveId) { this.perspectiveId = perspectiveId; }
	public void setMode(int mode) { this.mode = mode; }
	public void setInput(Object input) { this.input = input; }
}
