// Stand-in for the desktop client platform's CSI views: opens a navigator dialog box (e.g. add a calendar) with given values.
package com.ibm.rcp.csiviews.util;

import com.ibm.csi.IRuntimeDelegate;
import com.ibm.csi.runtime.types.IRuntimeOutline;
import com.ibm.csi.types.IParameterizedAction;

public class NavDialogBoxAction {
	private static final NavDialogBoxAction INSTANCE = new NavDialogBoxAction();

	public static NavDialogBoxAction getNavDialogBoxAction() {
		return INSTANCE;
	}

	/* The navigator that shows the dialog is the host's; without it the request is dropped. */
	public void invokeDialogBox(IRuntimeDelegate delegate, IRuntimeOutline outline, IParameterizedAction action,
			String dialogName, Object[] values, String frameset) {
	}
}
