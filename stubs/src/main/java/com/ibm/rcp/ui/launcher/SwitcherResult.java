// Stand-in for the desktop client platform: what the switcher showed.
package com.ibm.rcp.ui.launcher;

import org.eclipse.ui.IPerspectiveDescriptor;

public interface SwitcherResult {
	public IPerspectiveDescriptor getPerspective();
}
