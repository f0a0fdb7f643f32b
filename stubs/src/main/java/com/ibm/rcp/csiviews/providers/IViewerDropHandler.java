// Stand-in for the desktop client platform's CSI views: handles data dropped on a view.
package com.ibm.rcp.csiviews.providers;

import org.eclipse.swt.dnd.DropTargetEvent;

public interface IViewerDropHandler {
	public boolean performdrop(DropTargetEvent event);
}
