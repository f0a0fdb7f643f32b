/*
 * Releases resources held by NSF services once no sessions are open, and again at workbench
 * shutdown. startCleaning schedules a low-priority job that calls clean after the delay and then
 * reschedules itself. A workbench listener forces a final clean.
 */
package com.ibm.xsp.rcp;

import com.ibm.designer.runtime.domino.adapter.HttpService;
import com.ibm.designer.runtime.domino.adapter.LCDEnvironment;
import com.ibm.domino.xsp.module.nsf.NSFService;

import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;

/**
 * RCP housekeeper, cleaning the services
 */
public class XspHouseKeeper {

	public static XspHouseKeeper instance = new XspHouseKeeper();
	
	private int delay = 5 * 60000; // 5 minutes
	private Job job = new Job("XPages cleaning thread") {
		
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// With 0 sessions clean returns true, and with 3 sessions clean returns false but
				// the count check then sets cont. So the job keeps rescheduling unless an
				// exception skips the reschedule.
				boolean cont = clean(System.currentTimeMillis(), false);
				
				// Still continue if
				// - Something has been cleaned
				// - There is some open sessions
				cont |= NSFService.getSessionCount() > 0;
				
				if( cont ) {
					// start scheduling the next clean
					schedule(delay);
				}
			} catch(Exception ex ) {
				if(RcpLogger.RCP.isTraceDebugEnabled()) {
					String debugMsg = "";
					RcpLogger.RCP.traceDebugp(this, "run", ex, debugMsg, new Object[0]);
				}
			}
			return Status.OK_STATUS;
		}
		
	};
	
	private XspHouseKeeper() {
		job.setPriority(Job.BUILD);
		
		// Make sure the cleaning will occur on shutdown
		IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.addWorkbenchListener(new IWorkbenchListener() {
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				clean(System.currentTimeMillis(), true);
				return true;
			}
			
			public void postShutdown(IWorkbench workbench) {
			}
		});
	}
	
	public synchronized void startCleaning() {
		// Scheduling only when the job is not waiting, sleeping or running stops repeated calls
		// from stacking runs.
		if( job.getState() == Job.NONE ) {
			job.schedule(delay);
		}
		
	}
	
	private boolean clean(long now, boolean quit) {
		// quit forces cleaning even with open sessions; the method returns false only when
		// sessions are open and quit is false.
		if(quit || NSFService.getSessionCount()<=0) {
        	if(LCDEnvironment.getInstance()!=null) {
        		for(Iterator<HttpService> its = LCDEnvironment.getInstance().getServices().iterator(); its.hasNext();) {
        			HttpService service = its.next();
        			if(service instanceof NSFService) {
        				((NSFService)service).clearEcls();
        				((NSFService)service).termThreads();
        			}
        		}
        		return true;
        	}
        	return true; // Still continue so that we are called again
		}
		return false;
	}
}
