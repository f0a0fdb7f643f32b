/*
 * Opens a file chooser on the active workbench window, limited to *.ics files, and returns the
 * picked path as a file URL, or null when cancelled.
 */
package com.ibm.common.services.icalendar;

import com.ibm.rcp.csiviews.dialogbox.IBrowseDialog;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class ICalBrowseDialog implements IBrowseDialog {

	public ICalBrowseDialog() {
	}

	public String open() {
		FileDialog fileDialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());	
		fileDialog.setFilterExtensions(new String[] { "*.ics" });		
		String path = fileDialog.open();		
		if (path != null) { 
			// A cancelled dialog's null passes through unprefixed.
			path = "file:///" + path;
		}		
		return path;	
	}
	
	@Override
	public void setProtocalFrameset(String protocolFrameset) {
		// protocal isn't used for file browsing
	}

	
}
