// Stand-in for the desktop client platform: action item that can also fill skinnable tool bars and menus.
package com.ibm.rcp.jface.action;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;

import com.ibm.rcp.swt.swidgets.SMenu;
import com.ibm.rcp.swt.swidgets.SToolBar;

public class SActionContributionItem extends ContributionItem {
	private IAction action;
	private ActionContributionItem item;
	private int mode;

	public SActionContributionItem() {
	}

	public SActionContributionItem(IAction action) {
		super(action.getId());
		this.action = action;
	}

	public IAction getAction() {
		return action;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		if (item() != null) item().setMode(mode);
	}

	private ActionContributionItem item() {
		if (item == null && getAction() != null) {
			item = new ActionContributionItem(getAction());
			item.setMode(mode);
		}
		return item;
	}

	public boolean isEnabled() {
		return getAction() != null && getAction().isEnabled();
	}

	public void fill(Composite parent) {
		if (item() != null) item().fill(parent);
	}

	public void fill(Menu parent, int index) {
		if (item() != null) item().fill(parent, index);
	}

	public void fill(ToolBar parent, int index) {
		if (item() != null) item().fill(parent, index);
	}

	/* Skinnable bars are drawn by the host's skin, which is absent: nothing is added. */
	public void fill(SToolBar parent, int index) {
	}

	public void fill(SMenu parent, int index) {
	}

	public void dispose() {
		if (item != null) {
			item.dispose();
			item = null;
		}
		super.dispose();
	}
}
