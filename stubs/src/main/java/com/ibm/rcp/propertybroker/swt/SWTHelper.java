// Stand-in for the desktop client platform: finds workbench views for the broker.
package com.ibm.rcp.propertybroker.swt;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SWTHelper {
	/* The view whose id, or id:secondary id, is the given entity id, in any open window. */
	public static IViewPart locateView(String entityId) {
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++) {
				IViewReference[] refs = pages[j].getViewReferences();
				for (int k = 0; k < refs.length; k++) {
					String id = refs[k].getSecondaryId() == null ? refs[k].getId() : refs[k].getId() + ':' + refs[k].getSecondaryId();
					if (id.equals(entityId)) {
						return refs[k].getView(false);
					}
				}
			}
		}
		return null;
	}
}
