// Stand-in for the desktop client platform: tool bar manager of skinnable tool bars.
package com.ibm.rcp.jface.action;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Control;

public class SToolBarManager extends ToolBarManager {
	public Control getControl2() {
		return getControl();
	}
}
