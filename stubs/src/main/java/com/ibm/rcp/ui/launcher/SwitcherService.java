// Stand-in for the desktop client platform: the window/tab switcher service.
package com.ibm.rcp.ui.launcher;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public interface SwitcherService {
	public SwitcherResult show(SwitcherParam param) throws PartInitException;

	/* The input given with SwitcherParam.setInput for the tab holding this view. */
	public Object getInput(IViewPart view);

	public IActionBars getActionBars(IWorkbenchWindow window, String perspectiveId);

	public void setIcon(IWorkbenchWindow window, IPerspectiveDescriptor perspective, Image icon);
}
