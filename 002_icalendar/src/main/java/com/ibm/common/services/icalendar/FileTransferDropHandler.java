/*
 * Handles files dropped on a view by passing each dropped path that contains ".ics" to
 * InternetCalendarDaemon for processing. The returned flag reflects only the last path, so a final
 * non-.ics path yields false.
 */
package com.ibm.common.services.icalendar;

import com.ibm.common.services.icalendar.daemon.InternetCalendarDaemon;
import com.ibm.rcp.csiviews.providers.IViewerDropHandler;

import org.eclipse.swt.dnd.DropTargetEvent;

public class FileTransferDropHandler implements IViewerDropHandler {
	
	public FileTransferDropHandler() {
	}
	
	public boolean performdrop(DropTargetEvent e) {
		boolean result=false;
		if (e.data instanceof String[]) {
			String eventData[]=(String[])e.data;
			for(int i=0; i<eventData.length; i++){
				if(eventData[i].contains(".ics")){
					InternetCalendarDaemon.processInternetCalendarFile(eventData[i]);
					result=true;
				}
				else{
					result=false;
				}
			}
			return result;
		}
		return result;
	}
}
